package com.valvarix.sykrdalyinsurance;

import android.content.Context;

/**
 * Screen size helpers for layout decisions.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * True for a large screen: smallest width of 600dp and up.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

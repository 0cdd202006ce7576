/*
 * Grid layout manager that, on tablets, raises the column count to suit the RecyclerView's actual
 * width. The requested count is kept in columnCount, while computed counts go through
 * super.setSpanCount so they never overwrite it. The count is computed on attach; if the view has
 * no width yet, a one-shot global layout listener computes it again after the view is laid out.
 */
package com.valvarix.sykrdalyinsurance;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep a detached view alive; an empty reference makes
     * computeSpanCount return the requested count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int columnCount;

    protected final class RecyclerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public RecyclerLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; releases before Jelly Bean
            // offer only the older method name.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Goes through super so columnCount keeps the requested count.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }

    }

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Keeps columnCount equal to the count asked for. Computed counts are applied through
        // super.setSpanCount, so a later recompute starts from this count again.
        super.setSpanCount(spanCount);
        this.columnCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);

        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if(recyclerView == null) {
            return spanCount;
        }

        final int recyclerViewWidth = recyclerView.getWidth();

        // No width yet, so the requested count is used for now and a listener is registered to
        // retry.
        if(recyclerViewWidth == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();

            vto.addOnGlobalLayoutListener(new RecyclerLayoutListener(recyclerView));

            return spanCount;
        } else {
            final Context appContext = recyclerView.getContext();
            final boolean isTablet = ScreenUtils.isTablet(appContext);

            if(isTablet) {
                int newSpanCount = spanCount;
                int minDiff = Integer.MAX_VALUE;
                // Tries the requested count plus 0 to 8 columns and stops once the gap to the
                // target starts growing. With a requested count of 3 on a 1200 px screen, the
                // target is 400; in a 1600 px view, 3 columns give 533 (gap 133), 4 give 400 (gap
                // 0) and 5 give 320 (gap 80), so the loop stops there and returns 4.
                int targetWidth = ScreenUtils.getScreenWidth(appContext) / spanCount;
                int prevDiff = Integer.MAX_VALUE;
                int i = 0;

                // Pick the column count whose column width is closest to the target width
                for(i = 0; i < 9; i++) {
                    int tryNumColumns = spanCount + i;
                    int columnWidth = recyclerViewWidth / tryNumColumns;
                    int diff = Math.abs(columnWidth - targetWidth);

                    if (diff < minDiff) {
                        minDiff = diff;
                        newSpanCount = tryNumColumns;
                    } else if (diff > prevDiff) {
                        break;
                    }

                    prevDiff = diff;
                }

                return newSpanCount;
            }
        }

        // Non-tablets always keep the requested count.
        return spanCount;
    }
}

/*
 * Checks how ColumnGridLayoutManager's span count changes across layout passes, under a
 * tablet-sized qualifier and under the default configuration. A shared helper attaches a
 * RecyclerView of fixed width to a real activity and reads getSpanCount at three points, and each
 * test asserts on those three readings.
 */
package com.valvarix.sykrdalyinsurance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Lays out a 2000 px wide RecyclerView with 4 columns, then detaches and re-attaches it; returns
     * {count when attached, count after layout, count after re-attaching and laying out again}.
     */
    private static int[] spanCounts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 4);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(2000, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        int beforeLayout = layoutManager.getSpanCount();
        // Idling the main looper runs the pending measure and layout passes, so the count read
        // just before this is the one given to the constructor.
        shadowOf(Looper.getMainLooper()).idle();
        int afterLayout = layoutManager.getSpanCount();
        // Removing and re-adding the view makes it attach and lay out again, so the third reading
        // shows whether the count set on the first layout survives that.
        frame.removeView(recyclerView);
        frame.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return new int[] {beforeLayout, afterLayout, layoutManager.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "sw1000dp-w1600dp-h1000dp-mdpi")
    public void tabletKeepsCountUntilLaidOutThenKeepsColumnWidth() {
        // Screen 1600 px over 4 columns gives 400 px; a 2000 px view fits that with 5.
        int[] counts = spanCounts();
        assertEquals(4, counts[0]);
        assertEquals(5, counts[1]);
        assertEquals(5, counts[2]);
    }

    /**
     * With no qualifier, Robolectric's default configuration applies, and the test expects the
     * given count of 4 at all three readings.
     */
    @Test
    public void phoneKeepsGivenCount() {
        int[] counts = spanCounts();
        assertEquals(4, counts[0]);
        assertEquals(4, counts[1]);
        assertEquals(4, counts[2]);
    }
}

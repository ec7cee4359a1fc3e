package com.ixlerel.dev573084.app761210;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The grid widens its column count once the list has been laid out on a wide screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * A 900px wide list with 2 requested columns; returns the span count before and after layout,
     * and after the list is detached and attached again.
     */
    private static int[] layOut() {
        // Only created, so the first span count is read before any layout pass.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(900, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        int before = manager.getSpanCount();
        // Starting through visible measures and lays the list out, and that is when the span count
        // can change.
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        int after = manager.getSpanCount();
        // A detach and attach must keep the widened count rather than go back to the requested 2.
        root.removeView(recyclerView);
        root.addView(recyclerView, new FrameLayout.LayoutParams(900, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        return new int[] {before, after, manager.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp-land-mdpi")
    public void landscapeListGetsColumnsOfTheUprightWidth() {
        int[] counts = layOut();
        // Upright the screen is 600px wide: 2 columns of 300px; 900px holds 3 of them.
        assertEquals(2, counts[0]);
        assertEquals(3, counts[1]);
        assertEquals(3, counts[2]);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void narrowPortraitScreenKeepsRequestedCount() {
        int[] counts = layOut();
        // In portrait the requested count stays, even with the same 900px list.
        assertEquals(2, counts[0]);
        assertEquals(2, counts[1]);
    }
}

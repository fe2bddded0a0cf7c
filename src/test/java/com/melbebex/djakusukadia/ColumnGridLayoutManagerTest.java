/*
 * Checks how ColumnGridLayoutManager adapts its span count to orientation. A RecyclerView 1800 px
 * wide that asks for 3 columns is laid out under a landscape or a portrait device configuration,
 * and the count it ends with is compared. The grid is then detached and attached again to check
 * that the count does not change a second time.
 */
package com.melbebex.djakusukadia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Lays out a grid 1800 px wide that asks for 3 columns and returns the span count it ends with. */
    private static int spanCountOfWideGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1800, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1800, recyclerView.getWidth());
        int spanCount = layoutManager.getSpanCount();
        // attached again, the grid keeps the count it adapted to
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1800, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(spanCount, layoutManager.getSpanCount());
        return spanCount;
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeGridRaisesTheSpanCountToKeepThePortraitColumnWidth() {
        // 5 columns over 1800 px give 360 px each, the same width that 3 columns give across the
        // 1080 dp short side at mdpi.
        assertEquals(5, spanCountOfWideGrid());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitGridKeepsTheSpanCount() {
        // In portrait the 3 columns asked for are left as they are.
        assertEquals(3, spanCountOfWideGrid());
    }
}

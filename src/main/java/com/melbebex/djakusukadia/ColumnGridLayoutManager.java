/*
 * A GridLayoutManager that, once attached and measured, may swap the requested column count for
 * one whose columns come closest to a target width. setSpanCount records the request in
 * columnCount, while the adapted count is applied through super.setSpanCount so the request is
 * kept for the next computation. If the RecyclerView has no width yet, the computation waits for a
 * one-shot global layout listener.
 */
package com.melbebex.djakusukadia;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it is emptied again on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * The target width is the screen width split into the requested columns, and only counts from
     * columnCount up to columnCount + 8 are tried. With screen 1080, columnCount 2 and grid 1600:
     * target 540; 2 columns give 800 (off by 260), 3 give 533 (off by 7), 4 give 400 (off by 140,
     * larger than before), so the loop stops and 3 is used.
     */
    protected final int computeSpanCount(int columnCount) {
        int spanCount = columnCount;
        RecyclerView recyclerView = this.recyclerView.get();
        // Not attached: the requested count stands.
        if (recyclerView == null) return spanCount;
        // not laid out yet: recompute once the layout pass is done
        if (recyclerView.getWidth() == 0) {
            // The listener removes itself on its first call, so at most one recomputation follows
            // each zero-width attempt.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (DeviceUtils.shouldAdaptColumns(context)) {
            int gridWidth = recyclerView.getWidth();
            // calculate how many columns lead to a pleasing column width for grid items
            int screenWidth = DeviceUtils.getScreenWidth(context);
            int pleasingColumnWidth = screenWidth / columnCount;
            int smallestDifference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;
            int suitableColumnCount = columnCount;
            for (int i = 0; i < 9; i++) // try at most 9 column counts
            {
                int differentColumnCount = columnCount + i;
                int difference = Math.abs((gridWidth / differentColumnCount) - pleasingColumnWidth);
                if (difference < smallestDifference) {
                    smallestDifference = difference;
                    suitableColumnCount = differentColumnCount;
                } else if (difference > previousDifference) {
                    // Stops once the gap starts to grow; an equal gap neither wins nor stops the
                    // search.
                    break;
                }
                previousDifference = difference;
            }
            spanCount = suitableColumnCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        // the adapted count leaves columnCount, the count asked for, as it is
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Empty again, so computeSpanCount keeps the requested count until the next attach.
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int columnCount) {
        super.setSpanCount(columnCount);
        this.columnCount = columnCount;
    }

    /**
     * Holds the RecyclerView strongly until onGlobalLayout runs and unregisters it.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before Jelly Bean the removal method has the older name
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the superclass setter so the adapted count does not overwrite columnCount.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}

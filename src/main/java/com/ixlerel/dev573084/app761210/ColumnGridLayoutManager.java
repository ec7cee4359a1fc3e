package com.ixlerel.dev573084.app761210;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid that keeps at least the requested number of columns. When the display allows it, it adds
 * columns so that each column is close to the width that screen width divided by the requested
 * count would give.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The span count set with setSpanCount().
     */
    protected int spanCount;
    /**
     * Held weakly so the manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> viewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.viewRef = new WeakReference<RecyclerView>(view);
        // Need to start with at-least desired column count but more if space allows. The adapted
        // count goes to the grid alone, so spanCount keeps the requested count.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.viewRef = new WeakReference<RecyclerView>(null);
    }

    /** Modifies span count given to the constructor to be more if screen is wide then the default spanCount. */
    protected final int calculateSpanCount(int desiredColumns) {
        final RecyclerView view = viewRef.get();
        if (view == null) {
            return desiredColumns; // Not ready yet.
        }
        final int viewWidth = view.getWidth();
        // The view has not been measured yet, so the calculation waits for the first layout pass
        // through the listener.
        if (viewWidth == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(view));
            return desiredColumns;
        }
        final Context context = view.getContext();
        if (DisplayUtils.shouldAdaptColumns(context)) {
            final int deviceWidth = DisplayUtils.getScreenWidth(context);
            // First figure out the desired column width
            final int desiredColumnWidth = deviceWidth / desiredColumns;
            int previousError = Integer.MAX_VALUE;
            int bestN = desiredColumns;
            int bestErrorValue = Integer.MAX_VALUE;
            // Tries at most 9 counts, from desiredColumns up to desiredColumns+8, and never fewer
            // than desired. A desiredColumns of 0 would divide by zero.
            for (int i = 0; i < 9; i++) {
                int n = desiredColumns + i;
                int columnWidth = viewWidth / n;
                int error = Math.abs(columnWidth - desiredColumnWidth);
                if (error < bestErrorValue) {
                    bestErrorValue = error;
                    bestN = n;
                } else if (error > previousError) {
                    // error is growing so no reason to keep searching.
                    break;
                }
                previousError = error;
            }
            return bestN;
        } else {
            return desiredColumns;
        }
    }

    /** You can undo this change with a later call to setSpanCount(). */
    protected final class ColumnLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;
        public ColumnLayoutListener(RecyclerView view) {
            recyclerView = view;
        }

        @SuppressWarnings("deprecation")
		@Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}

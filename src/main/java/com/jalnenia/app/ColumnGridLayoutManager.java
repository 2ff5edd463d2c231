package com.jalnenia.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adapts its span count to the width of the
 * attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    
    /**
     * Internal implementation of a {@code ViewTreeObserver.OnGlobalLayoutListener}
     * that is created only when a decision is made to wait for layout before
     * {@link #calculateSpanCount(int) calculating} the span count. The one-time
     * listener waits for the layout to be completed, so that {@code getWidth()}
     * works correctly in order to calculate span counts, whereupon it removes itself.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        
        /**
         * The listener holds a strong reference to the view only until it fires and removes
         * itself.
         */
        private RecyclerView recyclerView;
        
        public ColumnLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        
        /** {@inheritDoc} */
        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener() is the name used before API 16.
            // removeOnGlobalLayoutListener() exists from API 16 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The calculated count bypasses the override, so spanCount keeps the given count.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    /**
     * Holds the last span count that was set from outside; calculated counts are not kept here.
     */
    protected int spanCount;

    /**
     * Holds a weak reference to a recycler view.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    /**
     * {@inheritDoc}
     * <p>
     * This override is present merely to keep track of the span count.
     */
    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Calculated counts go to super.setSpanCount(), so spanCount stays the given count that
        // each calculation starts from.
        this.spanCount = spanCount;
    }

    /** {@inheritDoc} */
    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The width is usually 0 at attach time, so this call normally keeps the count and defers
        // the calculation to the layout listener.
        super.setSpanCount(this.calculateSpanCount(spanCount));
    }

    /** {@inheritDoc} */
    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With no view, calculateSpanCount() returns its input unchanged.
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * <p>Internal helper method to calculate an appropriate span count based on the
     * given number of columns and the width of the attached RecyclerView.</p>
     *
     * <p>Starts by counting columns upwards, measuring the difference
     * (discrepancy) between the projected column width and the target column
     * width, and returning the column count with the <em>least</em> discrepancy.
     * Once the discrepancy starts increasing again, no further columns are tried.</p>
     *
     * <p>If the method is called before layout is complete, the width is 0.
     * In such cases, a one-time listener is set up that calls this method again
     * after layout is done.</p>
     *
     * @param numColumns The number of columns.
     * @return The calculated span count.
     */
    protected final int calculateSpanCount(final int numColumns) {
        final RecyclerView view = this.recyclerViewRef.get();
        if (view != null) {
            // Each call made while the width is 0 adds another one-time listener. The given count
            // is kept until layout is done.
            if (view.getWidth() == 0) {
                view.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(view));
                return numColumns;
            }
            final Context context = view.getContext();
            if (DisplayUtils.useAdaptiveColumns(context)) {
                int bestColumnCount = numColumns;
                final int recyclerViewWidth = view.getWidth();
                // numColumns must be positive, or this divides by zero. Example: a target of 1200
                // and 3 columns gives 400. With a view 1080 wide, 3 columns give 360 (discrepancy
                // 40) and 4 give 270 (discrepancy 130). The discrepancy rises, so the loop stops
                // and returns 3.
                final int desiredColumnWidth = DisplayUtils.getTargetGridWidth(context) / numColumns;
                int bestDiscrepancy = Integer.MAX_VALUE;
                int previousDiscrepancy = Integer.MAX_VALUE;
                // try at most 9 column counts, starting at numColumns
                for (int columnCount = numColumns; columnCount - numColumns < 9; ++columnCount) {
                    final int projectedColumnWidth = recyclerViewWidth / columnCount;
                    final int columnWidthDiscrepancy = Math.abs(projectedColumnWidth - desiredColumnWidth);
                    if (columnWidthDiscrepancy < bestDiscrepancy) {
                        bestColumnCount = columnCount;
                        bestDiscrepancy = columnWidthDiscrepancy;
                    } else if (columnWidthDiscrepancy > previousDiscrepancy) {
                        break;
                    }
                    previousDiscrepancy = columnWidthDiscrepancy;
                }
                return bestColumnCount;
            } else {
                return numColumns;
            }
        }

        return numColumns;
    }
}

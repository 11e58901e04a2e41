/*
 * Sets a grid's span count from the RecyclerView's real width, adding columns so each column stays
 * close to the width a full-screen grid of the requested count would give. The requested count is
 * stored in columns, and onAttachedToWindow computes and applies the actual span count. If the
 * view has no width yet, a one-shot global layout listener repeats the computation after layout.
 * onDetachedFromWindow drops the listener and the view reference, so later computations fall back
 * to the requested count.
 */
package com.cyvaro;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columns;
    /**
     * Starts with an empty referent, so computeSpanCount returns the default until a view is
     * attached; being weak, it does not keep the view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected SpanUpdateListener spanUpdateListener;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * Runs once: it unregisters itself first, then recomputes from the stored columns with the
     * measured width.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before JELLY_BEAN only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the superclass setter directly, because the overridden one would overwrite
            // columns with the computed count and later recomputations would start from it.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
        }
    }

    // Picks the column count whose column width comes closest to the reference width split into defaultSpanCount columns
    protected final int computeSpanCount(int defaultSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        final Context context = recyclerView != null ? recyclerView.getContext() : null;

        if (recyclerView == null) {
            return defaultSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            // A width of 0 means the view is not yet laid out, so the real count is applied later
            // by the listener.
            spanUpdateListener = new SpanUpdateListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(spanUpdateListener);
            return defaultSpanCount;
        } else if (ScreenUtils.useAdaptiveColumns(context)) {
            int columns =
                    defaultSpanCount, diff, minDiff = Integer.MAX_VALUE, prevDiff = Integer.MAX_VALUE;
            int width = recyclerView.getWidth();
            // Target column width, e.g. a 1080 px screen with 3 columns gives 360.
            final int AVG_ITEM_WIDTH = ScreenUtils.getScreenWidth(context) / defaultSpanCount;

            // Tries defaultSpanCount up to defaultSpanCount + 8 columns, never fewer than the
            // default. For a width of 1500 and a target of 360: 3 columns gives a diff of 140, 4
            // gives 15, and 5 gives 60, which is worse than the previous diff, so 4 is returned.
            for (int i = 0; i < 9; ++i) {
                int currentColumns = defaultSpanCount + i;

                diff = Math.abs(width / currentColumns - AVG_ITEM_WIDTH);
                if (diff < minDiff) {
                    minDiff = diff;
                    columns = currentColumns;
                } else if (diff > prevDiff) {
                    break;
                }
                prevDiff = diff;
            }
            return columns;
        } else {
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Unregisters a listener that is still pending, so it cannot fire after detach.
        view.getViewTreeObserver().removeGlobalOnLayoutListener(spanUpdateListener);
        spanUpdateListener = null;
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // columns holds the count asked for, here or in the constructor; onAttachedToWindow and the
        // layout listener apply the count computed from it with super.setSpanCount.
        columns = spanCount;
    }
}

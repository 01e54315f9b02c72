/*
 * A GridLayoutManager that, on large screens, picks a span count from the RecyclerView's real
 * width so that each column stays close to the screen width divided by the preferred count. The
 * preferred count is kept in the spanCount field, while the count actually applied goes straight
 * to the superclass, so every recomputation starts from the same preference. If the view has no
 * width yet, a one-shot global layout listener repeats the calculation after layout.
 */
package com.RaldaRa.AhmedAlMaslawi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached view alive. It is null until attached and
     * after detaching.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    protected final int calculateSpanCount(int preferredSpanCount) {
        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return preferredSpanCount;
        }
        // Width is 0 before the first layout, so the preferred count is used for now and
        // SpanCountUpdater recomputes once layout has happened.
        if (rv.getWidth() == 0) {
            ViewTreeObserver vto = rv.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return preferredSpanCount;
        }
        final Context context = rv.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            // Try growing column counts and keep the one whose column width is closest to the
            // ideal width; stop as soon as the deviation starts to grow again.
            int currDelta = Integer.MAX_VALUE;
            int bestDelta = Integer.MAX_VALUE;
            int prevDelta = Integer.MAX_VALUE;
            int colCount = preferredSpanCount;
            int idealColWidth = DisplayUtils.getScreenWidth(context);
            idealColWidth /= preferredSpanCount;
            // Example: a 1200 px screen with preferred 3 gives an ideal of 400. A 1600 px view
            // gives 533 (delta 133) for 3 columns, 400 (delta 0) for 4, then 320 (delta 80) for 5,
            // which grows, so 4 is returned. Counts below the preferred one are never tried.
            for (int i = 0; i < 9; i++) {
                final int nextColCount = preferredSpanCount + i;
                final int nextColWidth = rv.getWidth() / nextColCount;
                currDelta = Math.abs(nextColWidth - idealColWidth);
                if (currDelta < bestDelta) {
                    colCount = nextColCount;
                    bestDelta = currDelta;
                } else if (currDelta > prevDelta) {
                    break;
                }
                prevDelta = currDelta;
            }
            return colCount;
        } else {
            // Use screen width as-is
            return preferredSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<>(view);
        // Applied through the superclass, so the field keeps the preferred count.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // A count set from outside becomes the preferred count that recomputations start from.
        this.spanCount = spanCount;
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView rv = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older releases need
            // the earlier name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The listener has removed itself first, so this recomputation runs once per
            // registration.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}

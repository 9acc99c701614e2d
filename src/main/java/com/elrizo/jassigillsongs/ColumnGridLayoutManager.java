package com.elrizo.jassigillsongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that picks its spanCount from the RecyclerView's width, so that each
 * column comes close to the screen width divided by the requested spanCount.
 * <p>
 * When the RecyclerView has no width yet, the requested spanCount is used and the
 * calculation is repeated on the next global layout.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerView =
            new WeakReference<RecyclerView>(null);

    /**
     * This field must have no initializer. The super constructor calls the overridden
     * setSpanCount(), and an initializer would reset the value afterwards.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // set super field (for lookup functions)
        super.setSpanCount(spanCount);
        // keep track of the value for the next calculation
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
        // always calculate the new spanCount given the current RecyclerView's width
        setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // don't hold on to the recyclerview
        recyclerView = new WeakReference<>(null);
    }

    /**
     * Returns the span count between desiredSpanCount and desiredSpanCount + 8 whose column
     * width is closest to the screen width divided by desiredSpanCount.
     */
    protected final int calculateSpanCount(int desiredSpanCount) {
        final RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return desiredSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // width is not known yet, calculate again after the next layout
            // A new listener is added each time the width is 0; each one removes itself after its
            // first layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return desiredSpanCount;
        } else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.isWideScreen(context)) {
                final int width = recyclerView.getWidth();

                // best column count found so far
                int columnCount = desiredSpanCount;
                // smallest deviation from the desired column width found so far
                int smallestWidthDelta = Integer.MAX_VALUE;
                // desired column width: screen width divided by desiredSpanCount
                final float columnWidthForDesiredSpanCount = DisplayUtils.getScreenWidth(context) / desiredSpanCount;
                // At most 9 candidates are tried. The first minimum wins, so on a tie the smaller
                // column count is kept.
                for (int i = 0; i < 9; i++) {
                    // from desiredSpanCount to desiredSpanCount + 8
                    int columns = desiredSpanCount + i;
                    // This is an int division, truncated before the conversion to float: a width
                    // of 1000 with 3 columns gives 333.
                    final float columnWidth = width / columns;
                    // deviation from desired column width
                    final int widthDelta = Math.abs(
                            (int) (columnWidth - columnWidthForDesiredSpanCount));
                    if (widthDelta < smallestWidthDelta) {
                        columnCount = columns;
                        smallestWidthDelta = widthDelta;
                    } else if (widthDelta > smallestWidthDelta) {
                        // the deviation grows again, stop looking
                        break;
                    }
                }
                return columnCount;
            } else {
                return desiredSpanCount;
            }
        }
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * A strong reference, held until the first global layout removes the listener.
         */
        private RecyclerView hostView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            hostView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener() exists only from JELLY_BEAN onwards.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                hostView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                hostView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) hostView.getLayoutManager())
                    .setSpanCount(calculateSpanCount(spanCount));
        }
    }
}

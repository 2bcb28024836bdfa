/*
 * A grid layout manager that picks its span count from a fixed column width. At the start of each
 * layout pass it compares the view size with the size seen on the previous pass. When the size
 * changed or needsRelayout is set, it recomputes the spans before GridLayoutManager lays out the
 * children.
 */
package com.talretia.amsn.Utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridAutoFitLayoutManager extends GridLayoutManager {
    public int columnWidth;
    public boolean needsRelayout;
    public int lastWidth = 0;
    public int lastHeight = 0;

    @Override
    public void onLayoutChildren(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state) {
        int width = getWidth();
        int height = getHeight();

        boolean sizeChanged = lastWidth != width || lastHeight != height;

        // Nothing is recomputed until columnWidth and both sizes are positive. Example: vertical,
        // width 1080, left and right padding 20, columnWidth 250 gives (1080 - 20 - 20) / 250 = 4
        // spans; Math.max keeps 1 span when a column is wider than the space.
        if (columnWidth > 0 && width > 0 && height > 0 && (needsRelayout || sizeChanged)) {
            int availableWidth;
            int padding;
            // In horizontal orientation the height and the top and bottom padding take the role of
            // width.
            if (getOrientation() == LinearLayoutManager.VERTICAL) {
                availableWidth = width - getPaddingRight();
                padding = getPaddingLeft();
            } else {
                availableWidth = height - getPaddingTop();
                padding = getPaddingBottom();
            }
            availableWidth -= padding;
            setSpanCount(Math.max(1, availableWidth / columnWidth));
            needsRelayout = false;
        }

        // Stored on every pass, whether or not the spans changed, so the next pass compares
        // against this size.
        lastWidth = width;
        lastHeight = height;

        super.onLayoutChildren(recycler, state);
    }

    protected GridAutoFitLayoutManager() {
        super(null, 1);
    }
}

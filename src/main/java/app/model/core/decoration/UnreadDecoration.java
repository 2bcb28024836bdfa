/*
 * Reserves a gap and draws a thin colored bar above the item that starts the unread tail of a
 * RecyclerView list.
 */
package app.model.core.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

// A divider above the first of the last unreadCount items.
public class UnreadDecoration extends RecyclerView.ItemDecoration {
    public final Paint paint = new Paint();
    public final int unreadCount;

    public UnreadDecoration(int color, int unreadCount) {
        paint.setColor(color);
        this.unreadCount = unreadCount;
    }

    public boolean isFirstUnread(View view, RecyclerView parent) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        // The first unread item sits at itemCount - unreadCount; for example, 10 items with 3
        // unread mark position 7, and 0 unread matches no item.
        return adapter != null && parent.getChildAdapterPosition(view) == adapter.getItemCount() - unreadCount;
    }

    public int height(RecyclerView parent) {
        // Two dp converted to pixels and truncated; at density 3 this is 6 px, so the reserved gap
        // is 24 px.
        return (int) (2 * parent.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (isFirstUnread(view, parent)) outRect.top = 4 * height(parent);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!isFirstUnread(child, parent)) continue;
            // The bar spans from 2h to h above the item's top, inside the gap; for example, top
            // 500 and h 6 draw rows 488 to 494.
            int bottom = child.getTop() - height(parent);
            c.drawRect(parent.getPaddingLeft(), bottom - height(parent), parent.getWidth() - parent.getPaddingRight(), bottom, paint);
        }
    }
}

/*
 * Watches the MSN-style conversation adapter and, whenever items are inserted, detaches that
 * screen's unread-marker item decoration from its chat recycler. All other change notifications
 * only reach the base observer.
 */
package app.model;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.talretia.amsn.TelaConversaMSN;

public class MsnDecorationObserver extends RecyclerView.AdapterDataObserver {
    public final TelaConversaMSN msnChatScreen;
    public MsnDecorationObserver(TelaConversaMSN msnChatScreen) {
        this.msnChatScreen = msnChatScreen;
    }

    @Override
    public void onChanged() {
        super.onChanged();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        super.onItemRangeChanged(positionStart, itemCount);
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        super.onItemRangeInserted(positionStart, itemCount);
        // The null check covers a screen that never attached an unread marker. Removing it on each
        // insert means the marker is no longer drawn once a new message lands in the list.
        if (msnChatScreen.unreadDecoration != null) {
            msnChatScreen.chatRecycler.removeItemDecoration(msnChatScreen.unreadDecoration);
        }
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        super.onItemRangeMoved(fromPosition, toPosition, itemCount);
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        super.onItemRangeRemoved(positionStart, itemCount);
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
        super.onItemRangeChanged(positionStart, itemCount, payload);
    }
}

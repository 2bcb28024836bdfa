/*
 * Watches the conversation adapter and, whenever items are inserted, detaches the screen's
 * unread-marker item decoration from its message list. Every other change notification is passed
 * to the base observer with no extra work.
 */
package app.model;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.talretia.amsn.TelaConversa;

public class ChatDecorationObserver extends RecyclerView.AdapterDataObserver {
    public final TelaConversa chatScreen;
    public ChatDecorationObserver(TelaConversa chatScreen) {
        this.chatScreen = chatScreen;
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
        // The null check covers a screen where no unread marker has been attached yet; removing it
        // on any insert means the marker stops being drawn as soon as a new message arrives.
        if (chatScreen.unreadDecoration != null) {
            chatScreen.chatList.removeItemDecoration(chatScreen.unreadDecoration);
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

/*
 * When messages are inserted into the conversation, either smooth-scrolls the list to the new item
 * or shows the scroll-down button and adds one to the unread counter badge.
 */
package app.model;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talretia.amsn.TelaConversa;

public class UnreadMessagesObserver extends RecyclerView.AdapterDataObserver {
    public final TelaConversa chatScreen;
    public UnreadMessagesObserver(TelaConversa chatScreen) {
        this.chatScreen = chatScreen;
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        super.onItemRangeInserted(positionStart, itemCount);
        int count = chatScreen.adapter.getItemCount();
        LinearLayoutManager layoutManager = (LinearLayoutManager) chatScreen.chatList.getLayoutManager();
        int pos = layoutManager.findLastCompletelyVisibleItemPosition();
        // Example: appending one message makes count 10 and positionStart 9. If item 8 was fully
        // visible, the list scrolls to 9; if only up to item 5 was, the badge goes up. Inserts
        // before the end also raise the badge; -1 (nothing fully visible) always scrolls.
        if (pos != -1 && (positionStart < count - 1 || pos != positionStart - 1)) {
            chatScreen.scrollDownButton.show();
            chatScreen.unreadCountText.setVisibility(View.VISIBLE);
            // The badge text must parse as an integer; ChatScrollListener resets it to "0". A
            // multi-item insert still adds only one.
            int quantity = Integer.parseInt(chatScreen.unreadCountText.getText().toString()) + 1;
            chatScreen.unreadCountText.setText(String.valueOf(quantity));
        } else {
            chatScreen.chatList.smoothScrollToPosition(positionStart);
        }
    }
}

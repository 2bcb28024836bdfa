/*
 * On every scroll of the conversation list, hides the scroll-down button once the last item is
 * visible and resets the unread counter badge to hidden and zero, undoing what
 * UnreadMessagesObserver sets up when messages arrive off screen.
 */
package app.model;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talretia.amsn.TelaConversa;

public class ChatScrollListener extends RecyclerView.OnScrollListener {
    public final TelaConversa chatScreen;
    public ChatScrollListener(TelaConversa chatScreen) {
        this.chatScreen = chatScreen;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        LinearLayoutManager layoutManager = (LinearLayoutManager) chatScreen.chatList.getLayoutManager();
        int count = chatScreen.adapter.getItemCount();
        // Example: with 20 items the button hides only when position 19 is visible; with nothing
        // laid out the method gives -1, which matches only an empty adapter.
        if (count == layoutManager.findLastVisibleItemPosition() + 1) {
            chatScreen.scrollDownButton.hide();
        }
        // The badge is cleared on any scroll, even one that stops short of the bottom; the text is
        // reset to "0" so UnreadMessagesObserver can keep parsing it as a number.
        chatScreen.unreadCountText.setVisibility(View.GONE);
        chatScreen.unreadCountText.setText("0");
    }
}

/*
 * Event holding a friend id and a flag for clearing all chats.
 */
package app.model.core.event;

public class ChatClearedEvent {
    public int friendId;
    public boolean clearAll;
}

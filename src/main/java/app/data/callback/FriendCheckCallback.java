/*
 * Receives the yes-or-no result of a check on whether two users are friends.
 */
package app.data.callback;

public interface FriendCheckCallback {
    void onResult(boolean areFriends);
}

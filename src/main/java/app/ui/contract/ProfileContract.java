/*
 * Declares two profile operations: refreshing song information and loading the friendship status.
 */
package app.ui.contract;

public interface ProfileContract {
    void updateSongInfo();

    void loadFriendStatus();
}

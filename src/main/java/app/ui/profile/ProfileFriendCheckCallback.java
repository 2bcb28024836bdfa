/*
 * Friends-list callback that keeps a reference to the profile presenter and declares no methods of
 * its own.
 */
package app.ui.profile;

import app.data.callback.FriendsListCallback;

public class ProfileFriendCheckCallback implements FriendsListCallback {
    public final ProfilePresenter presenter;

    public ProfileFriendCheckCallback(ProfilePresenter presenter) {
        this.presenter = presenter;
    }
}

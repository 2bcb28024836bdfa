/*
 * Friends-count callback that holds the profile presenter and declares no methods of its own.
 */
package app.ui.profile;

import app.data.callback.FriendsCountCallback;

public class ProfileCallbackAdapter implements FriendsCountCallback {
    public final ProfilePresenter presenter;

    public ProfileCallbackAdapter(ProfilePresenter presenter) {
        this.presenter = presenter;
    }
}

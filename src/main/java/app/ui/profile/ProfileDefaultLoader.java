/*
 * User-info callback that answers a request for default data by having the presenter show
 * UserInformation.getDefault(), through the same path as loaded profiles.
 */
package app.ui.profile;

import com.talretia.amsn.Entidades.UserInformation;

import app.data.callback.UserInfoCallback;

public class ProfileDefaultLoader implements UserInfoCallback {
    public final ProfilePresenter presenter;

    public ProfileDefaultLoader(ProfilePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onDefaultRequested() {
        presenter.showProfile(UserInformation.getDefault());
    }
}

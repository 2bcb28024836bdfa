/*
 * Creates each profile tab with the same person in its arguments under the key pessoa, which the
 * tab fragments read back when their views are created.
 */
package app.model.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talretia.amsn.Entidades.Pessoa;

import app.ui.profile.ProfileAboutFragment;
import app.ui.profile.ProfileFriendsFragment;
import app.ui.profile.ProfileRecentFragment;

// As tres abas do perfil: recente, pessoas e mais.
public class ProfilePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Read each time a page is created, so assigning a new person affects only pages built
     * afterwards.
     */
    public Pessoa pessoa;

    public ProfilePagerAdapter(FragmentManager fm, Pessoa pessoa) {
        // This adapter saves page state and may destroy off-screen pages; rebuilt pages get their
        // person from the saved arguments.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pessoa = pessoa;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 and position 1 are fixed, and every later position yields the about tab.
        Fragment page = position == 0 ? new ProfileRecentFragment() : position == 1 ? new ProfileFriendsFragment() : new ProfileAboutFragment();
        Bundle args = new Bundle();
        args.putParcelable("pessoa", pessoa);
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return 3;
    }
}

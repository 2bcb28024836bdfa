/*
 * Supplies the two home tabs: friends at position 0, and new people at any other position.
 */
package app.model.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.friends.FriendsFragment;
import app.friends.NewPeopleFragment;

public class HomePagerAdapter extends FragmentPagerAdapter {
    public HomePagerAdapter(FragmentManager fm) {
        // With this behavior only the visible page is moved to the resumed state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new FriendsFragment() : new NewPeopleFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}

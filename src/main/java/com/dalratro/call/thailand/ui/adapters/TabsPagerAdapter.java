/*
 * Supplies the main screen's five tabs to a view pager: favorites, recent calls, dialer, contacts
 * and settings, in that order. Each fragment is created once in the constructor, and getItem
 * returns that same instance for its index. getPageTitle gives the tab label for the same index.
 */
package com.dalratro.call.thailand.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dalratro.call.thailand.ui.fragments.ContactsListFragment;
import com.dalratro.call.thailand.ui.fragments.DialerFragment;
import com.dalratro.call.thailand.ui.fragments.FavoriteContactsFragment;
import com.dalratro.call.thailand.ui.fragments.RecentCallsFragment;
import com.dalratro.call.thailand.ui.fragments.SettingsFragment;

public class TabsPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The index order here must match the titles in getPageTitle.
     */
    Fragment[] fragments = new Fragment[5];

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments[0] = FavoriteContactsFragment.newInstance();
        fragments[1] = RecentCallsFragment.newInstance();
        fragments[2] = DialerFragment.newInstance();
        fragments[3] = ContactsListFragment.newInstance();
        fragments[4] = SettingsFragment.newInstance();
    }

    @Override
    public Fragment getItem(int i) {
        // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        return fragments[i];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside 0 to 4 return null.
        String s = null;

        switch (position) {
            case 0:
                s = "Favorites";
                break;
            case 1:
                s = "Recent";
                break;
            case 2:
                s = "Dialer";
                break;
            case 3:
                s = "Contacts";
                break;
            case 4:
                s = "Settings";
                break;
        }

        return s;
    }

    @Override
    public int getCount() {
        // Always 5, the array's fixed size.
        return fragments.length;
    }
}

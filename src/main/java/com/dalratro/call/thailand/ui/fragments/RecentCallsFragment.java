package com.dalratro.call.thailand.ui.fragments;

import android.support.v4.app.ListFragment;

/**
 * The Recent tab.
 */
public class RecentCallsFragment extends ListFragment {

    public static RecentCallsFragment newInstance() {
        return new RecentCallsFragment();
    }
}

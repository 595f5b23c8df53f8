package com.dalratro.call.thailand.ui.fragments;

import android.support.v4.app.ListFragment;

/**
 * The Contacts tab.
 */
public class ContactsListFragment extends ListFragment {

    public static final String TAG = ContactsListFragment.class.getSimpleName();
    public static final String CONTACT_ID = TAG + ".contact_id";
    public static final String CONTACT_LOOKUP_KEY = TAG + ".contact_lookup_key";

    public static ContactsListFragment newInstance() {
        return new ContactsListFragment();
    }
}

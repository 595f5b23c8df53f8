/*
 * Lists contacts through a CursorLoader that feeds ContactListFragmentAdapter. The search text is
 * kept in mSearchTerm, and each change restarts the loader, whose onCreateLoader picks the plain
 * or the filtered content URI from it. Tapping a row opens DetailsActivity with the row's id and
 * lookup key; it is started from the host activity, so the result lands there.
 */
package com.dalratro.call.thailand.ui.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.interfaces.IContactsQuery;
import com.dalratro.call.thailand.ui.activities.DetailsActivity;
import com.dalratro.call.thailand.ui.adapters.ContactListFragmentAdapter;

/**
 * The Contacts tab: the phone's contacts that have numbers, with section headers and photos; the
 * search box in the action bar filters the list and highlights the match.
 */
public class ContactsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = ContactsListFragment.class.getSimpleName();
    /**
     * The keys are prefixed with the class's simple name, for example
     * ContactsListFragment.contact_id; DetailsActivity reads the extras back with these same
     * constants.
     */
    public static final String CONTACT_ID = TAG + ".contact_id";
    public static final String CONTACT_LOOKUP_KEY = TAG + ".contact_lookup_key";

    private ContactListFragmentAdapter mAdapter;
    private String mSearchTerm;

    public static ContactsListFragment newInstance() {
        return new ContactsListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created in onCreate, before any view exists, and attached in onViewCreated, so a
        // recreated view gets the same adapter.
        mAdapter = new ContactListFragmentAdapter(getActivity(), getFragmentManager());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(mAdapter);
        getListView().setFastScrollEnabled(true);
        // initLoader reuses an existing loader with this id, so returning to the view does not
        // query again.
        getLoaderManager().initLoader(IContactsQuery.QUERY_ID, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_call_rates, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty box shows every contact again.
                mSearchTerm = TextUtils.isEmpty(newText) ? null : newText;
                mAdapter.setSearchTerm(mSearchTerm);
                // restartLoader drops the old query and calls onCreateLoader, which reads the
                // mSearchTerm just set.
                getLoaderManager().restartLoader(IContactsQuery.QUERY_ID, null, ContactsListFragment.this);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering already follows each change, so submitting only marks the event as
                // handled.
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = mAdapter.getCursor();
        // moveToPosition fails for a position outside the cursor, and then nothing opens.
        if (cursor != null && cursor.moveToPosition(position)) {
            Intent intent = new Intent(getActivity(), DetailsActivity.class);
            intent.setAction("DetailsActivity.contact_details_action");
            intent.putExtra(CONTACT_ID, cursor.getLong(IContactsQuery.ID));
            intent.putExtra(CONTACT_LOOKUP_KEY, cursor.getString(IContactsQuery.LOOKUP_KEY));
            // The picked number comes back to MainActivity under request code 1987.
            getActivity().startActivityForResult(intent, 1987);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With a search term, the encoded text is appended to FILTER_URI; for example, a b is
        // appended as a%20b.
        Uri uri = mSearchTerm == null ? IContactsQuery.CONTENT_URI
                : Uri.withAppendedPath(IContactsQuery.FILTER_URI, Uri.encode(mSearchTerm));
        return new CursorLoader(getActivity(), uri, IContactsQuery.PROJECTION, IContactsQuery.SELECTION, null,
                IContactsQuery.SORT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns and closes the cursors it
        // delivers.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor.
        mAdapter.swapCursor(null);
    }
}

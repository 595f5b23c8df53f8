/*
 * Shows the rows of the favorites table in a list, opens the contact details screen for a tapped
 * row, and adds a picked contact as a favorite. A private AsyncTaskLoader is driven by hand, with
 * no LoaderManager: the fragment calls startLoading and reset itself. The loader pushes each new
 * cursor straight into the adapter held by the outer class. Every reload, whether on resume or
 * after a favorite is saved, is a reset followed by a start, and each start queries the whole
 * table again.
 */
package com.dalratro.call.thailand.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.Spactron;
import com.dalratro.call.thailand.db.FavoriteTable;
import com.dalratro.call.thailand.ui.activities.DetailsActivity;
import com.dalratro.call.thailand.ui.adapters.FavoriteContactsAdapter;

public class FavoriteContactsFragment extends ListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Request code checked in onActivityResult. A result with this code and a non-null intent has
	 * its contact URI read and saved as a favorite.
	 */
	private static final int PICK_CONTACT = 5001;
	private ListView mFavoriteContactsList;

	private SQLiteDatabase mSQLDb;
	private Context mActivity;
	private FavoriteContactsAdapter mAdapter;
	private FetchFavoriteContacts mFetchFavoriteContacts;

	private boolean mActionMode;

	public static FavoriteContactsFragment newInstance() {
		return new FavoriteContactsFragment();
	}

	public FavoriteContactsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This runs after onAttach, so mActivity is already set; the cast requires the host to be
		// an ActionBarActivity. The loader is built once here and reused for every reload.
		super.onCreate(savedInstanceState);
		mSQLDb = Spactron.getInstance().getDbContext();
		mAdapter = new FavoriteContactsAdapter(this, mActivity, ((ActionBarActivity)mActivity).getSupportFragmentManager());
		mFetchFavoriteContacts = new FetchFavoriteContacts(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_favorite_contacts, container, false);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mFavoriteContactsList = getListView();
		mFavoriteContactsList.setAdapter(mAdapter);
		mAdapter.setAbsListView(mFavoriteContactsList);
		setHasOptionsMenu(true);
		// Starts the first query. onResume follows, finds the loader started, and resets and
		// restarts it.
		mFetchFavoriteContacts.startLoading();
		mFavoriteContactsList.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A favorite added in the contact details shows when this screen is back.
		reloadFavoriteList();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
		// After detach the adapter is gone; resetting the loader below cancels its load and closes
		// the cursor the adapter showed.
		mAdapter = null;
		mFavoriteContactsList = null;
		if(mFetchFavoriteContacts != null)
			mFetchFavoriteContacts.reset();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor c = mAdapter.getCursor();
		if(c != null) {
			// List rows map one to one onto cursor rows, so the click position is the row to read.
			if(c.moveToPosition(position)){
				FavoriteTable fav = FavoriteTable.createFavoriteEntry(c);
				Intent intent = new Intent(mActivity, DetailsActivity.class);
				intent.setAction("DetailsActivity.contact_details_action");
				intent.putExtra(ContactsListFragment.CONTACT_ID, fav.getContactId());
				intent.putExtra(ContactsListFragment.CONTACT_LOOKUP_KEY, fav.getLookupKey());
				// This is started on the activity, so the result for code 1987 goes to the
				// activity's onActivityResult.
				getActivity().startActivityForResult(intent, 1987);
			}
		}
	}

	/**
	 * Resetting first cancels a running load and clears the started state, so the next start
	 * delivers a new cursor, which replaces (and closes) the one shown.
	 */
	public void reloadFavoriteList() {
		if(mFetchFavoriteContacts.isStarted())
			mFetchFavoriteContacts.reset();
		mFetchFavoriteContacts.startLoading();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A picked contact is read and saved off the main thread. Other results go only to the
	    // superclass.
	    if(resultCode == Activity.RESULT_OK) {
			if(requestCode == PICK_CONTACT && data != null){
				new LoadContactAsync().execute(data.getData());
			}
		}
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns true when the favorite was saved. Returns false when the contact row could not be
	 * read, has no phone number, or the save failed. Returns null when no URI was passed.
	 */
	public class LoadContactAsync extends AsyncTask<Uri, Integer, Boolean>{
		@Override
		protected Boolean doInBackground(Uri... params) {
			Boolean added = null;
			if(params != null && params.length > 0){
				Uri uri = params[0];
				// The application's resolver, as the user may leave (mActivity null) while this runs.
				Cursor c = Spactron.getInstance().getContentResolver().query(uri, null, null, null, null);
				// HAS_PHONE_NUMBER must be 1. A contact without a number is not saved and ends in
				// the toast.
				if(c != null && c.moveToFirst() && c.getInt(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) == 1) {
					String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
					String lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
					c.close();
					added = FavoriteTable.createFavoriteEntry(contactId, lookupKey).save();
				}
				else{
					if(c != null)
						c.close();
					added = false;
				}
			}
			return added;
		}
		
		@Override
		protected void onPostExecute(Boolean isAdded) {
			super.onPostExecute(isAdded);
			// Null and false both show the no-contacts toast. Only a successful save reloads, with
			// the same reset-then-start steps as reloadFavoriteList.
			if(isAdded != null && isAdded){
				if(mFetchFavoriteContacts.isStarted())
					mFetchFavoriteContacts.reset();
				mFetchFavoriteContacts.startLoading();
			}
			else{
				Toast.makeText(Spactron.getInstance(), R.string.no_contacts, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Loads the favorites cursor in the background and hands it to the outer fragment's adapter
	 * rather than to a loader listener.
	 */
	private class FetchFavoriteContacts extends AsyncTaskLoader<Cursor> {

		private final SQLiteDatabase mSQLDb;

		// Need to keep reference of old cursor for reporting to onReleaseResources
		private Cursor oldCursor;

		public FetchFavoriteContacts(Context context) {
			super(context);
			mSQLDb = Spactron.getInstance().getDbContext();
		}

		@Override
		public void deliverResult(Cursor newCursor) {
			// A cursor arriving after reset has no reader, so it is closed. isStarted is then
			// false and nothing more runs.
			if(isReset()  && newCursor != null)
				onReleaseResources(newCursor);

			if(isStarted()){
				super.deliverResult(newCursor);

				// A fragment detached or removed (mAdapter null) shows nothing, so the cursor is closed.
				if(!isDetached() && mAdapter != null) {
					mAdapter.changeCursor(newCursor);
					oldCursor = newCursor;
				} else
					onReleaseResources(newCursor);
			}
		}

		@Override
		public Cursor loadInBackground() {
			// Fetches every column of every row, in the table's own order, on the loader's worker
			// thread.
			return mSQLDb.query(FavoriteTable.FavoriteEntry.TABLE_NAME, null, null, null, null, null, null);
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// No result is cached, so each start runs the query again.
			forceLoad();
		}

		@Override
		protected void onStopLoading() {
			super.onStopLoading();
			cancelLoad();
		}

		@Override
		public void onCanceled(Cursor cursor) {
			super.onCanceled(cursor);
			// A query that finished after cancelLoad delivers its cursor here, where it is closed.
			onReleaseResources(cursor);
		}

		@Override
		protected void onReset() {
			super.onReset();
			// Stopping first cancels any running query; the last delivered cursor is then closed,
			// unless the adapter still shows it (its next changeCursor closes it).
			onStopLoading();
			if(oldCursor != null && (mAdapter == null || mAdapter.getCursor() != oldCursor))
				onReleaseResources(oldCursor);
		}

		protected void onReleaseResources(Cursor cursor){
			// The isClosed check skips a cursor the adapter has already closed.
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}
}

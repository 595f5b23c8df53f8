/*
 * Lists the call history from the recent-calls table through one adapter that every path shares.
 * onCreate creates mAdapter with no cursor, onViewCreated attaches it to the list, and onResume
 * calls reload to query the grouped rows and swap them in. A long press and the clear-history menu
 * item both go through confirm, which runs its action only on the positive button and then calls
 * reload, so the list shows the change at once.
 */
package com.dalratro.call.thailand.ui.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.Spactron;
import com.dalratro.call.thailand.db.RecentHistoryTable;
import com.dalratro.call.thailand.db.RecentHistoryTable.RecentEntry;
import com.dalratro.call.thailand.ui.adapters.RecentCallsFragmentAdapter;
import com.dalratro.call.thailand.util.Notifier;

/**
 * The Recent tab: one row per number and local day, newest first, with the number of calls in
 * _count. A long press deletes a row's calls, the menu clears the whole history.
 */
public class RecentCallsFragment extends ListFragment {

    /** The local calendar day of a call, as RecentHistoryTable.delete() compares it. */
    private static final String CALL_DAY = "DATE(" + RecentEntry.CALL_DATE + " / 1000, 'unixepoch', 'localtime')";

    /**
     * Starts with a null cursor; reload replaces it with changeCursor, and CursorAdapter closes
     * the cursor it replaces.
     */
    private RecentCallsFragmentAdapter mAdapter;

    public static RecentCallsFragment newInstance() {
        return new RecentCallsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called and the clear-history
        // item does not appear.
        setHasOptionsMenu(true);
        // The list stays empty until the first reload in onResume supplies a cursor.
        mAdapter = new RecentCallsFragmentAdapter(getActivity(), null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This is done here rather than in onCreate because getListView needs the created view.
        setListAdapter(mAdapter);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = mAdapter.getCursor();
                // moveToPosition returns false for a row the current cursor does not have, and the
                // long press then does nothing.
                if (c != null && c.moveToPosition(position)) {
                    // The row is copied out now, so the delete acts on this row even if a reload
                    // replaces the cursor before the user answers the dialog.
                    final RecentHistoryTable recentHistory = RecentHistoryTable.createRecentHistory(c);
                    confirm(getString(R.string.delete_recent_calls, recentHistory.phoneNumber), new Runnable() {
                        @Override
                        public void run() {
                            recentHistory.delete();
                        }
                    });
                }
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });
    }

    /**
     * Reloads on every return to the screen, so a call that just ended is listed.
     */
    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    /**
     * Groups by number and local day: three calls to one number on one day and one call the next
     * day give two rows, with _count 3 and 1. The rows are ordered by their newest call first.
     */
    private void reload() {
        // Bare columns come from the newest call of each group.
        Cursor c = Spactron.getInstance().getDbContext().query(RecentEntry.TABLE_NAME,
                new String[]{RecentEntry._ID, RecentEntry.CONTACT_ID, RecentEntry.PHONE_NUMBER, RecentEntry.CALL_DATE,
                        RecentEntry.CALL_DURATION, RecentEntry.CALL_DIRECTION, "MAX(" + RecentEntry.CALL_DATE + ") AS newest",
                        "COUNT(*) AS _count"},
                null, null, RecentEntry.PHONE_NUMBER + ", " + CALL_DAY, null, "newest DESC");
        // The new grouped rows replace the old cursor, so the list redraws with them.
        mAdapter.changeCursor(c);
    }

    /**
     * Asks first; yes runs the action and reloads the list.
     */
    private void confirm(String message, final Runnable action) {
        // The message is shown with the delete title; the last argument is null, so no extra
        // listener handles other answers.
        Notifier.getInstance().notify(getString(R.string.delete), message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any other button closes the dialog without running the action.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    action.run();
                    // Reloads right after the change, so the list does not wait for the next
                    // onResume.
                    reload();
                }
            }
        }, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_recent_calls, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_clear_history) {
            confirm(getString(R.string.clear_history_question), new Runnable() {
                @Override
                public void run() {
                    RecentHistoryTable.clear();
                }
            });
            // Returning true marks the item as handled, so it is not passed on.
            return true;
        }
        // Every other item goes on to the default handling.
        return super.onOptionsItemSelected(item);
    }
}

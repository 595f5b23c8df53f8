/*
 * Checks the recent calls tab of MainActivity, which shows the saved call history as one row per
 * number and day, under day headings. openRecentTab seeds three calls to ANNA today and one to
 * OTHER yesterday, opens the main screen, moves the pager to tab 1 and waits for two filled rows;
 * each test then works on mList. text reads a view inside a visible row, giving null when that row
 * lacks the view. confirm waits for the latest alert and presses its positive button, as delete
 * and clear both ask first.
 */
package com.dalratro.call.thailand.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalratro.call.thailand.AppTestCase;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.db.RecentHistoryTable;
import com.dalratro.call.thailand.ui.activities.AudioVideoCallActivity;
import com.dalratro.call.thailand.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class RecentCallsFragmentTest extends AppTestCase {

    /**
     * ANNA's row is expected to show a contact name; OTHER's row shows the number itself.
     */
    private static final String ANNA = "+66 81 234 5678";
    private static final String OTHER = "+1 212 555 0100";

    private MainActivity mActivity;
    private ListView mList;

    /** Three calls to Anna today, one to a number without a contact yesterday. */
    @Before
    public void openRecentTab() {
        signUp();
        for (int i = 0; i < 3; i++) {
            // Three calls on the same day to one number merge into a single row with a count of 3.
            RecentHistoryTable.createRecentHistory(1, ANNA, 60000, 1).save();
        }
        RecentHistoryTable yesterday = RecentHistoryTable.createRecentHistory(0, OTHER, 60000, 0);
        // Moving the date back 24 hours puts this call under the Yesterday heading.
        yesterday.date = new Date(System.currentTimeMillis() - 24 * 3600 * 1000);
        yesterday.save();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) mActivity.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        mList = ((RecentCallsFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(1)).getListView();
        // Waiting for the resolved name as well as the row count means every row is filled before
        // a test reads it.
        idleUntil(() -> mList.getChildCount() == 2 && "Anna Baker".equals(text(0, R.id.recent_calls_item_callee_name)));
    }

    @Test
    public void listsOneRowPerNumberAndDayAndQuickCalls() {
        assertEquals("Today", text(0, R.id.group_title));
        // "(3)" is the count of the merged calls.
        assertEquals("(3) a moment ago", text(0, R.id.recent_calls_item_call_time));
        assertEquals("Yesterday", text(1, R.id.group_title));
        assertEquals(OTHER, text(1, R.id.recent_calls_item_callee_name));

        // The quick call button on OTHER's row starts AudioVideoCallActivity with the number as
        // phone_number.
        mList.getChildAt(1).findViewById(R.id.recent_quick_call).performClick();
        Intent call = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(AudioVideoCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(OTHER, call.getStringExtra("phone_number"));
    }

    @Test
    public void deletingARowRemovesThatNumbersDay() {
        // Long-pressing today's row and confirming removes all three of ANNA's calls, leaving
        // OTHER's row alone at index 0.
        mList.getOnItemLongClickListener().onItemLongClick(mList, mList.getChildAt(0), 0, 0);
        confirm();
        idleUntil(() -> mList.getChildCount() == 1);
        assertEquals(OTHER, text(0, R.id.recent_calls_item_callee_name));
    }

    @Test
    public void clearingEmptiesTheList() {
        shadowOf(mActivity).clickMenuItem(R.id.menu_clear_history);
        confirm();
        idleUntil(() -> mList.getChildCount() == 0);
        // The table is checked as well: where with "1", a condition every row meets, is expected
        // to give null.
        assertNull(RecentHistoryTable.where("1"));
    }

    private static void confirm() {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String text(int row, int id) {
        View view = mList.getChildAt(row).findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** A call on the last day of last year counts its days up to today, whichever day it is. */
    @Test
    public void aCallLastDecemberCountsItsDaysForward() {
        Calendar december = Calendar.getInstance();
        // Noon on 31 December of the previous year.
        december.set(december.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 31, 12, 0);
        RecentHistoryTable call = RecentHistoryTable.createRecentHistory(0, "+1 212 555 0199", 60000, 0);
        call.date = december.getTime();
        call.save();
        // Counts whole days up to today, e.g. on 2 January this gives 2, and the text reads " 2
        // days ago"; on 1 January it gives 1 and the singular " 1 day ago".
        long days = ChronoUnit.DAYS.between(LocalDate.of(december.get(Calendar.YEAR), 12, 31), LocalDate.now());
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) mActivity.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        mList = ((RecentCallsFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(1)).getListView();
        // Three rows: ANNA's and OTHER's from the setup, plus this call.
        idleUntil(() -> mList.getChildCount() == 3);
        assertEquals(" " + days + (days > 1 ? " days ago" : " day ago"), text(2, R.id.recent_calls_item_call_time));
    }
}

/*
 * Tests of the contact details screen reached from MainActivity's Contacts tab, and of the
 * Favorites tab that it feeds. The @Before step taps the first contact, captures the
 * start-for-result intent and pauses the main screen. It then builds DetailsActivity from that
 * intent, so each test starts on the details screen with mMain paused behind it. The tests cover
 * placing a call through the result given back to MainActivity, adding and removing a favorite,
 * and favorites whose contacts no longer exist. They also cover the lifetime of the favorites
 * cursor, recreating the details screen and reloading it after a content change.
 */
package com.dalratro.call.thailand.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalratro.call.thailand.AppTestCase;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.db.FavoriteTable;
import com.dalratro.call.thailand.ui.activities.AudioVideoCallActivity;
import com.dalratro.call.thailand.ui.activities.DetailsActivity;
import com.dalratro.call.thailand.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ContactDetailFragmentTest extends AppTestCase {

    /**
     * mMain is kept as a controller so tests can resume, pause or destroy the main screen;
     * mDetailsIntent is reused to deliver results and to rebuild the details screen.
     */
    private ActivityController<MainActivity> mMain;
    private ViewPager mPager;
    private Intent mDetailsIntent;
    private DetailsActivity mDetails;

    /** Taps Anna in the Contacts tab and opens the details the tap asked for. */
    @Before
    public void openAnnasDetails() {
        signUp();
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        mPager = (ViewPager) mMain.get().findViewById(R.id.pager);
        // Tab 3 is Contacts; making it current lets the pager create its page before tab(3) reads
        // the list.
        mPager.setCurrentItem(3);
        ListView contacts = tab(3);
        idleUntil(() -> contacts.getChildCount() > 0);
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        // Robolectric records the start rather than launching the activity, so the intent is taken
        // from the shadow and built by hand below.
        mDetailsIntent = shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
        // Paused as the platform would pause it while the details screen covers it.
        mMain.pause();
        mDetails = Robolectric.buildActivity(DetailsActivity.class, mDetailsIntent).setup().get();
    }

    @Test
    public void tappingANumberEndsInACallToIt() {
        ViewGroup numbers = (ViewGroup) mDetails.findViewById(R.id.contact_details_layout);
        // The number rows appear once the contact has loaded; child 1 is the work number checked
        // below.
        idleUntil(() -> numbers.getChildCount() == 2);
        assertEquals("Anna Baker", ((TextView) mDetails.findViewById(R.id.contact_name)).getText().toString());
        assertEquals("+66 2 123 4567", text(numbers.getChildAt(1), android.R.id.text1));
        assertEquals("Work", text(numbers.getChildAt(1), android.R.id.text2));

        numbers.getChildAt(1).performClick();
        // The tap sets RESULT_OK and a result intent on the details screen. Handing both back to
        // MainActivity under the original intent is what starts the call screen with phone_number
        // set.
        assertEquals(Activity.RESULT_OK, shadowOf(mDetails).getResultCode());
        shadowOf(mMain.get()).receiveResult(mDetailsIntent, Activity.RESULT_OK, shadowOf(mDetails).getResultIntent());
        Intent call = shadowOf(mMain.get()).getNextStartedActivity();
        assertEquals(AudioVideoCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("+66 2 123 4567", call.getStringExtra("phone_number"));
    }

    @Test
    public void addedFavoriteShowsInTheFavoritesTabUntilRemoved() {
        // The favorite is added from the details screen, and the main screen is then resumed as it
        // would be after going back.
        mDetails.findViewById(R.id.details_add_to_favorites).performClick();
        mMain.resume();
        mPager.setCurrentItem(0);
        ListView favorites = tab(0);
        idleUntil(() -> favorites.getChildCount() == 1);
        assertEquals("Anna Baker", text(favorites.getChildAt(0), R.id.favorite_contact_item_display_name));

        // Tapping the star asks for confirmation; only the positive button removes the entry and
        // empties the list.
        favorites.getChildAt(0).findViewById(R.id.favorite_item_is_favorite).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> favorites.getChildCount() == 0);
    }

    private ListView tab(int position) {
        return ((FragmentStatePagerAdapter) mPager.getAdapter()).getItem(position).getView()
                .findViewById(android.R.id.list);
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Favorites whose contacts were deleted on the phone scroll into rows that showed others. */
    @Test
    public void favoritesWhoseContactsAreGoneShowNoOtherNameWhenScrolledTo() {
        // Four favorites with contact ids and lookup keys, then twelve more with ids 90 to 101 and
        // "gone" keys, for 16 rows in all.
        for (String[] person : new String[][]{{"1", "anna-k"}, {"2", "brian-k"}, {"3", "chloe-k"}, {"5", "emma-k"}}) {
            FavoriteTable.createFavoriteEntry(person[0], person[1]).save();
        }
        for (int i = 0; i < 12; i++) {
            FavoriteTable.createFavoriteEntry(String.valueOf(90 + i), "gone-k" + i).save();
        }
        // Resuming the main screen makes the Favorites tab load all 16 rows.
        mMain.resume();
        mPager.setCurrentItem(0);
        ListView favorites = tab(0);
        idleUntil(() -> favorites.getChildCount() > 0 && favorites.getCount() == 16);
        // Scrolls one row height at a time until position 15, the last of the 16, is on screen, so
        // the views bound to the first rows get reused for later ones.
        while (favorites.getLastVisiblePosition() < 15) {
            favorites.scrollListBy(favorites.getChildAt(0).getHeight());
        }
        // Every row on screen at the bottom belongs to a missing contact, so each name must be
        // empty and not left over from an earlier binding of the same view.
        for (int i = 0; i < favorites.getChildCount(); i++) {
            assertEquals("", text(favorites.getChildAt(i), R.id.favorite_contact_item_display_name));
        }
    }

    @Test
    public void favoritesCursorStaysOpenWhileShownAndClosesWhenTheScreenGoes() {
        mDetails.findViewById(R.id.details_add_to_favorites).performClick();
        mMain.resume();
        mPager.setCurrentItem(0);
        ListView favorites = tab(0);
        idleUntil(() -> favorites.getChildCount() == 1);
        CursorAdapter adapter = (CursorAdapter) favorites.getAdapter();
        Cursor before = adapter.getCursor();
        // The reload swaps in a new cursor; the one taken before the reload is expected to be
        // closed once it has been replaced.
        mMain.pause().resume(); // back on the main screen, the list reloads
        favorites.performItemClick(favorites.getChildAt(0), 0, 0);
        // Compared with different defaults, -1 and -2, so an extra missing on both sides cannot
        // make the check pass.
        assertEquals(mDetailsIntent.getLongExtra(ContactsListFragment.CONTACT_ID, -1), shadowOf(mMain.get())
                .getNextStartedActivityForResult().intent.getLongExtra(ContactsListFragment.CONTACT_ID, -2));
        idleUntil(() -> adapter.getCursor() != before);
        assertTrue(before.isClosed());

        Cursor shown = adapter.getCursor();
        // Tearing the main screen down must also close the cursor that is still on show.
        mMain.pause().stop().destroy();
        assertTrue(shown.isClosed());
    }

    @Test
    public void detailsTurnedWithTheScreenStillShowAndAddTheContact() {
        ActivityController<DetailsActivity> details = Robolectric.buildActivity(DetailsActivity.class, mDetailsIntent).setup();
        // recreate() destroys the activity and builds it again from its saved state, as a screen
        // rotation does.
        details.recreate();
        ViewGroup numbers = (ViewGroup) details.get().findViewById(R.id.contact_details_layout);
        idleUntil(() -> numbers.getChildCount() == 2);
        details.get().findViewById(R.id.details_add_to_favorites).performClick();
        // The first stored favorite holds the contact id from the intent that opened the details
        // screen.
        assertEquals(mDetailsIntent.getLongExtra(ContactsListFragment.CONTACT_ID, -1),
                FavoriteTable.getList().get(0).getContactId());
    }

    @Test
    public void changedContactDataReplacesTheNumbers() {
        ViewGroup numbers = (ViewGroup) mDetails.findViewById(R.id.contact_details_layout);
        idleUntil(() -> numbers.getChildCount() == 2);
        // The title is cleared so that its return to "Anna Baker" marks the reload as finished.
        mDetails.setTitle("");
        // What the contacts provider's change notice does to the loader of the shown contact.
        mDetails.getSupportFragmentManager().findFragmentById(R.id.details_container)
                .getLoaderManager().getLoader(1).onContentChanged();
        idleUntil(() -> "Anna Baker".equals(mDetails.getTitle().toString()));
        // Still two rows after the reload, so the old rows were replaced rather than added to.
        assertEquals(2, numbers.getChildCount());
    }
}

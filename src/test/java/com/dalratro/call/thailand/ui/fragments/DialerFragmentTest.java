/*
 * Tests of the dialer tab that MainActivity shows first. They cover grouping digits as they are
 * typed, matches from recent calls and contacts, the balance line, and the call button recalling
 * the last number. They also cover drawing a key, the URL of the balance request, and pasting a
 * clip that has no text. dial builds the main screen and taps the key for each digit through KEYS;
 * it does not sign up, so every caller signs up first. Some tests save a recent-history row before
 * dialing so the dialer has a number to match or recall.
 */
package com.dalratro.call.thailand.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.dalratro.call.thailand.AppTestCase;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.Spactron;
import com.dalratro.call.thailand.db.RecentHistoryTable;
import com.dalratro.call.thailand.models.UserProfile;
import com.dalratro.call.thailand.ui.activities.MainActivity;
import com.dalratro.call.thailand.ui.views.DigitKey;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DialerFragmentTest extends AppTestCase {

    /**
     * Indexed by digit value, so KEYS[c - '0'] maps '0' to '9' to their keys; any other character
     * indexes outside the array.
     */
    private static final int[] KEYS = {R.id.key_pad_0, R.id.key_pad_1, R.id.key_pad_2, R.id.key_pad_3,
            R.id.key_pad_4, R.id.key_pad_5, R.id.key_pad_6, R.id.key_pad_7, R.id.key_pad_8, R.id.key_pad_9};

    /**
     * @brief Opens the main screen (the dialer tab is shown first) and taps the digits.
     */
    public static Activity dial(String digits) {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (char c : digits.toCharArray())
            activity.findViewById(KEYS[c - '0']).performClick();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void typedDigitsAreFormattedWithTheirContactMatchesAndTheBalance() {
        signUp();
        RecentHistoryTable.createRecentHistory(0, "0812340000", 0, 1).save();
        Activity activity = dial("08123");
        // "08123" is grouped as "081 23", and the full ten digits later as "081 234 5678".
        assertEquals("081 23", text(activity, R.id.key_pad_phone_number));
        ListView list = activity.findViewById(R.id.listView);
        // The prefix matches two entries: the saved recent number first, then the contact Anna
        // Baker.
        idleUntil(() -> list.getCount() == 2);
        assertEquals("0812340000", list.getAdapter().getView(0, null, list).<TextView>findViewById(android.R.id.text1).getText().toString());
        assertEquals("Anna Baker", list.getAdapter().getView(1, null, list).<TextView>findViewById(android.R.id.text1).getText().toString());
        // Until the number is complete, no contact matches it exactly, so the name line offers
        // "Add to contacts".
        idleUntil(() -> text(activity, R.id.dialer_contact_display_name).equals("Add to contacts"));

        for (char c : "45678".toCharArray())
            activity.findViewById(KEYS[c - '0']).performClick();
        assertEquals("081 234 5678", text(activity, R.id.key_pad_phone_number));
        idleUntil(() -> text(activity, R.id.dialer_contact_display_name).equals("Anna Baker"));

        // A click removes one digit, and a long click clears the whole field.
        activity.findViewById(R.id.key_pad_backspace).performClick();
        assertEquals("081 234 567", text(activity, R.id.key_pad_phone_number));
        activity.findViewById(R.id.key_pad_backspace).performLongClick();
        assertEquals("", text(activity, R.id.key_pad_phone_number));
        // Once the field is empty, the balance line shows the account balance.
        idleUntil(() -> text(activity, R.id.key_pad_balance_text_view).equals("5.00 USD"));
    }

    @Test
    public void callButtonWithNoDigitsFillsInTheLastDialedNumber() {
        signUp();
        RecentHistoryTable.createRecentHistory(0, "66812345678", 0, 1).save();
        Activity activity = dial("");
        // With no digits typed, the call button fills in the last dialed number instead of
        // starting a call.
        activity.findViewById(R.id.key_pad_make_call).performClick();
        // A second of looper time lets any posted work run before the checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("66812345678", text(activity, R.id.key_pad_phone_number));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aKeyGivenATextColorInItsLayoutDraws() {
        // The key is built from an attribute set whose text color is a resource reference; the
        // test passes if layout and draw throw nothing.
        DigitKey key = new DigitKey(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.keyNumber, "5").addAttribute(R.attr.keyLetters, "jkl")
                .addAttribute(R.attr.keyTextColor, "@color/grey").build());
        key.layout(0, 0, 100, 60);
        key.draw(new Canvas(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void theBalanceRequestKeepsThePasswordOutOfItsUrl() {
        UserProfile profile = signUp();
        List<String> urls = new ArrayList<>();
        // Records the URL of every request that finishes on the app's shared Volley queue.
        Spactron.getInstance().getRequestQueue().addRequestFinishedListener(
                (RequestQueue.RequestFinishedListener<Object>) request -> urls.add(request.getUrl()));
        Activity activity = dial("");
        idleUntil(() -> text(activity, R.id.key_pad_balance_text_view).equals("5.00 USD"));
        assertTrue(urls.stream().anyMatch(url -> url.contains("/balance")));
        // The password returned by signUp must not appear in any recorded URL.
        assertFalse(urls.stream().anyMatch(url -> url.contains(profile.password)));
    }

    @Test
    public void pastingAClipWithoutTextKeepsTheNumber() {
        signUp();
        Activity activity = dial("081");
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newRawUri("photo", Uri.parse("content://media/external/images/1")));
        // The clip holds only a URI and no text, so pasting must leave the typed digits as they
        // were.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(1)); // Paste
        assertEquals("081", text(activity, R.id.key_pad_phone_number));
    }
}

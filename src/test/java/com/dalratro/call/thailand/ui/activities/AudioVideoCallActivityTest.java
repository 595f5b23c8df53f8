/*
 * Tests the call screen against the backend and contacts stubs that AppTestCase starts. call signs
 * up and opens the screen for a number. open builds the activity with its windows marked visible
 * and lets registration and dialing run. endAndLeave taps end, takes the screen through destroy
 * and returns the one history row. The tests cover dialing from the dialer, hold and mute, a
 * missed call, a spent balance, numbers that are not valid, no network, a second call, the
 * ringback tone, and recreating the screen.
 */
package com.dalratro.call.thailand.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.dalratro.call.thailand.AppTestCase;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.db.RecentHistoryTable;
import com.dalratro.call.thailand.models.UserProfile;
import com.dalratro.call.thailand.services.VoIPService;
import com.dalratro.call.thailand.ui.fragments.DialerFragmentTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AudioVideoCallActivityTest extends AppTestCase {

    /**
     * The tests expect this number to be rated as Thailand at 6.00 ¢ / min and to match the stub
     * contact Anna Baker.
     */
    private static final String THAI_MOBILE = "66812345678";

    /**
     * @brief Opens the call screen. A device shows its window, and only a shown Chronometer
     *        ticks; Robolectric marks a window shown when asked to.
     */
    private static ActivityController<AudioVideoCallActivity> open(Intent intent) {
        // The property is set only around setup, so activities built later are not affected by it.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        ActivityController<AudioVideoCallActivity> controller = Robolectric.buildActivity(AudioVideoCallActivity.class, intent).setup();
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        ShadowLooper.idleMainLooper(); // registration, then the dial
        return controller;
    }

    private static ActivityController<AudioVideoCallActivity> call(String number) {
        // Signing up first gives the profile the credentials that the screen registers with.
        signUp();
        return open(new Intent(RuntimeEnvironment.getApplication(), AudioVideoCallActivity.class).putExtra("phone_number", number));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * @brief Taps the end button, lets its animation run, and leaves the finished screen.
     */
    private static RecentHistoryTable endAndLeave(ActivityController<AudioVideoCallActivity> controller) {
        controller.get().findViewById(R.id.in_call_terminate_btn).performClick();
        // One second lets the end animation finish before the screen is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(controller.get().isFinishing());
        // The rest of the lifecycle runs before the history is read, so the check sees what the
        // screen left after destroy.
        controller.pause().stop().destroy();
        List<RecentHistoryTable> rows = RecentHistoryTable.where(null);
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    private static String string(int id, Object... formatArgs) {
        return RuntimeEnvironment.getApplication().getString(id, formatArgs);
    }

    private static String lastDialogMessage() {
        // Gives the screen a second to show its dialog before the latest dialog is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aCallFromTheDialerConnectsShowsDurationAndRateAndIsSavedAsOutgoing() {
        signUp();
        Activity dialer = DialerFragmentTest.dial(THAI_MOBILE);
        dialer.findViewById(R.id.key_pad_make_call).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The intent the dialer started is opened as the call screen, the same way the dialer
        // hands over the call.
        ActivityController<AudioVideoCallActivity> controller = open(shadowOf(dialer).getNextStartedActivity());
        AudioVideoCallActivity activity = controller.get();
        assertEquals("Ringing", text(activity, R.id.in_call_status_tv));
        // The rate comes over the network on other threads, so the test waits until it appears.
        idleUntil(() -> text(activity, R.id.in_call_rate).equals("6.00 ¢ / min"));
        assertEquals("Thailand", text(activity, R.id.in_call_destination));
        idleUntil(() -> text(activity, R.id.in_call_callee_name_tv).startsWith("Anna Baker"));

        // Two seconds of looper time take the call past connecting, and the status line is hidden
        // after that.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.in_call_status_tv).getVisibility());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The chronometer counts the five idled seconds only because the window was marked
        // visible.
        assertEquals("00:05", text(activity, R.id.in_call_duration_chronometer));

        RecentHistoryTable row = endAndLeave(controller);
        assertEquals(RecentHistoryTable.ECallDirection.Outgoing, row.direction);
        assertEquals(THAI_MOBILE, row.phoneNumber);
        // At least 5000 ms, because five seconds ran on the looper after the call connected.
        assertTrue(row.elapsedMillis >= 5000);
    }

    @Test
    public void holdAndMuteReachTheEngine() {
        AudioVideoCallActivity activity = call(THAI_MOBILE).get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.findViewById(R.id.in_call_hold_btn).performClick();
        activity.findViewById(R.id.in_call_mic_btn).performClick();
        assertTrue(VoIPService.getInstance().IsLineHold(0));
        assertTrue(VoIPService.getInstance().IsMuteMic());
    }

    @Test
    public void anUnansweredCallIsSavedAsMissed() {
        // Ending the call before it was answered stores it as missed, with no elapsed time.
        RecentHistoryTable row = endAndLeave(call(THAI_MOBILE));
        assertEquals(RecentHistoryTable.ECallDirection.Missed, row.direction);
        assertEquals(0, row.elapsedMillis);
    }

    @Test
    public void aCallWithTheBalanceSpentOffersToBuyCredits() throws Exception {
        UserProfile profile = signUp();
        // A voucher request for 5.00 with the profile's own credentials leaves the balance spent,
        // so the screen shows the no-credits dialog.
        new URL(string(R.string.generate_voucher_url, "5.00", profile.userName, profile.password)).openStream().close();
        open(new Intent(RuntimeEnvironment.getApplication(), AudioVideoCallActivity.class).putExtra("phone_number", THAI_MOBILE));
        assertEquals(string(R.string.no_enough_credits), lastDialogMessage());
    }

    @Test
    public void aNumberNoRateMatchesShowsTheWrongNumberDialog() {
        // The stub backend has no rate for this number.
        call("0099912345");
        assertEquals(string(R.string.wrong_phone_number), lastDialogMessage());
    }

    @Test
    public void anEmptyNumberShowsTheWrongNumberDialogAndNeverDials() {
        // A single space leaves no digits: getValidPhoneNumber turns " " into "", so there is
        // nothing to dial.
        call(" ");
        assertEquals(string(R.string.wrong_phone_number), lastDialogMessage());
        // The engine never goes online, which shows the screen stopped before dialing.
        assertFalse(VoIPService.getInstance().VaxIsOnline());
    }

    @Test
    public void withoutANetworkTheScreenSaysSoAndNeverDials() {
        // With no active network, Utils.isNetworkConnected returns false.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        call(THAI_MOBILE);
        assertEquals(string(R.string.requires_internet), lastDialogMessage());
        assertFalse(VoIPService.getInstance().VaxIsOnline());
    }

    /**
     * @brief Opens a second call screen while the first call still rings.
     */
    private static AudioVideoCallActivity twoCalls() {
        // The first call is still ringing when the second screen opens.
        call(THAI_MOBILE);
        return open(new Intent(RuntimeEnvironment.getApplication(), AudioVideoCallActivity.class).putExtra("phone_number", THAI_MOBILE)).get();
    }

    @Test
    public void aSecondCallWhileTheFirstIsUpDialsOnAFreeLine() {
        assertEquals("Ringing", text(twoCalls(), R.id.in_call_status_tv));
        assertTrue(VoIPService.getInstance().IsLineBusy(0));
    }

    @Test
    public void noRingbackPlaysOnOnceBothRingingCallsAreAnswered() {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the screens create, so each one can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        twoCalls();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // After two seconds both calls are answered, and no player may still be sounding the
        // ringback.
        for (MediaPlayer player : players)
            assertFalse(shadowOf(player).isReallyPlaying());
    }

    @Test
    public void theCalleeNameStaysWhenTheScreenIsRecreated() {
        ActivityController<AudioVideoCallActivity> controller = call(THAI_MOBILE);
        idleUntil(() -> text(controller.get(), R.id.in_call_callee_name_tv).startsWith("Anna Baker"));
        // The callee name has to be shown again after recreate, so the test waits for it once
        // more.
        controller.recreate();
        idleUntil(() -> text(controller.get(), R.id.in_call_callee_name_tv).startsWith("Anna Baker"));
    }
}

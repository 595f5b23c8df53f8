/*
 * Drives the settings tab, pager page 4, of MainActivity, with a tall-screen qualifier so every
 * row is laid out. openSettings builds the main screen, switches to tab 4 and keeps that
 * fragment's view; openRow taps a row, builds DetailsActivity from the intent the tap started and
 * returns the first child of its container. The dialog helpers always act on the latest alert, and
 * tap idles the main looper after each press, so each step sees the dialog the previous one
 * opened. Tests cover email linking, caller identity by SMS code or payment, private identity, the
 * share icons and backend failures, checking both the screen and fields of the profile signUp
 * returns.
 */
package com.dalratro.call.thailand.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dalratro.call.thailand.AppTestCase;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.models.Country;
import com.dalratro.call.thailand.models.UserProfile;
import com.dalratro.call.thailand.stubs.BackendServer;
import com.dalratro.call.thailand.ui.activities.DetailsActivity;
import com.dalratro.call.thailand.ui.activities.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The settings tab of the main screen; a phone's height shows all its rows.
 */
@Config(qualifiers = "h800dp")
public class SettingsFragmentTest extends AppTestCase {

    /**
     * Kept so the dialer test can pause and resume the main screen.
     */
    private ActivityController<MainActivity> mMain;

    private MainActivity mActivity;

    /**
     * The profile from signUp, whose fields are checked after each dialog.
     */
    private UserProfile mProfile;

    private View mSettings;

    /** @brief Opens the main screen as the app does and swipes to the settings tab. */
    private void openSettings() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mMain.get();
        ViewPager pager = (ViewPager) mActivity.findViewById(R.id.pager);
        // Idling lets the pager put tab 4 in place before its fragment's view is read.
        pager.setCurrentItem(4);
        ShadowLooper.idleMainLooper();
        mSettings = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(4).getView();
    }

    /** @brief Taps a settings row and opens the screen it asks for. */
    private View openRow(int row) {
        // Rows are found by integer resources used as view ids.
        mSettings.findViewById(row).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        // The started intent is only recorded, so the test builds DetailsActivity from it; the
        // screen behind the row is child 0 of details_container.
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        return ((ViewGroup) details.findViewById(R.id.details_container)).getChildAt(0);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static void enter(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    private static void tap(int button) {
        dialog().getButton(button).performClick();
        // Idling runs the button's reaction before the next step reads the dialog.
        ShadowLooper.idleMainLooper();
    }

    private TextView identity() {
        return (TextView) mSettings.findViewById(R.id.settigns_identity_text);
    }

    private Switch identitySwitch() {
        return (Switch) mSettings.findViewById(R.id.activate_identity_switch);
    }

    @Test
    public void paymentAndRatesRowsOpenTheirScreens() {
        signUp();
        openSettings();
        mSettings.findViewById(R.integer.settings_payment_action).performClick();
        assertEquals("DetailsActivity.credit_action", shadowOf(mActivity).getNextStartedActivity().getAction());
        mSettings.findViewById(R.integer.settings_rates_action).performClick();
        assertEquals("DetailsActivity.rates_action", shadowOf(mActivity).getNextStartedActivity().getAction());
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        signUp();
        openSettings();
        TextView about = (TextView) openRow(R.integer.settings_about_action);
        assertEquals("Thailand Call\nVersion 1.0", about.getText().toString());
    }

    @Test
    public void linkingFacebookRecordsTheAccountInTheProfile() {
        mProfile = signUp();
        openSettings();
        TextView link = (TextView) openRow(R.integer.settings_link_accounts_action);
        // The linked account shows on screen and its user id is stored in the profile.
        assertEquals("Linked to Facebook: me@example.com", link.getText().toString());
        assertEquals("1000000001", mProfile.fbUserId);
    }

    @Test
    public void dialerLocationChangesTheDialersFormatting() {
        mProfile = signUp();
        openSettings();
        final Spinner countries = (Spinner) openRow(R.integer.settings_default_dial_code_action);
        idleUntil(() -> countries.getAdapter() != null);
        // The entry is matched by Country.name, and selecting it stores dial code "1" in the
        // profile.
        for (int i = 0; i < countries.getCount(); i++)
            if ("United States".equals(((Country) countries.getItemAtPosition(i)).name))
                countries.setSelection(i);
        ShadowLooper.idleMainLooper();
        assertEquals("1", mProfile.originatingCountryCode);

        // Pausing and resuming lets the dialer pick up the new country; keys are found by the
        // "key_pad_<digit>" ids, and ten digits format as a US number.
        mMain.pause().resume(); // back from Dialer location
        for (char digit : "2125551234".toCharArray())
            mActivity.findViewById(mActivity.getResources().getIdentifier("key_pad_" + digit, "id", mActivity.getPackageName()))
                    .performClick();
        assertEquals("(212) 555-1234", ((TextView) mActivity.findViewById(R.id.key_pad_phone_number)).getText().toString());
    }

    @Test
    public void emailIsAddedAndVerifiedWithTheMailedCode() {
        mProfile = signUp();
        openSettings();
        mSettings.findViewById(R.integer.settings_email_action).performClick();
        enter(android.R.id.text1, "me@example.com");
        tap(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> mProfile.hasEmail);
        // The code mailed for this account is read from the backend stub by appKey.
        enter(android.R.id.text1, BackendServer.lastEmailCode(mProfile.appKey));
        tap(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> mProfile.hasConfirmedEmail);
        assertEquals("Your account has been linked to your email address", message());
    }

    @Test
    public void aWrongEmailCodeComplains() {
        mProfile = signUp();
        // With hasEmail already true, the text typed first is taken as the code, and "1" brings up
        // an Error dialog.
        mProfile.hasEmail = true;
        openSettings();
        mSettings.findViewById(R.integer.settings_email_action).performClick();
        enter(android.R.id.text1, "1");
        tap(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> "Error".equals(shadowOf(dialog()).getTitle().toString()));
        assertFalse(mProfile.hasConfirmedEmail);
    }

    @Test
    public void anAccountThatIsNotADeviceAccountGetsTheNotice() {
        // With isDeviceAccount false, the email row shows a notice instead of asking for an
        // address.
        signUp().isDeviceAccount = false;
        openSettings();
        mSettings.findViewById(R.integer.settings_email_action).performClick();
        assertEquals("Your account is already linked to Facebook email", message());
    }

    /** @brief Turns the identity switch on and enters a Thai number. */
    private void enterPhoneNumber() {
        mProfile = signUp();
        openSettings();
        identitySwitch().performClick();
        final TextView code = (TextView) dialog().findViewById(R.id.country_code);
        // The country code field fills in after the dialog opens, so the number is entered only
        // once it reads 66.
        idleUntil(() -> "66".equals(code.getText().toString()));
        enter(R.id.phone_number, "081 234 5678");
        tap(AlertDialog.BUTTON_POSITIVE);
    }

    /** @brief Asks for the SMS code of the entered number and closes the notice that it is sent. */
    private void requestSmsCode() {
        enterPhoneNumber();
        tap(AlertDialog.BUTTON_NEGATIVE); // Receive SMS
        // Waits for the stub to hold a code and for the notice mentioning SMS; the neutral button
        // closes it.
        idleUntil(() -> BackendServer.smsCode(mProfile.userName) != null && message().contains("SMS"));
        tap(AlertDialog.BUTTON_NEUTRAL);
    }

    @Test
    public void theConfirmedNumberBecomesTheCallerIdentity() {
        requestSmsCode();
        enter(android.R.id.text1, BackendServer.smsCode(mProfile.userName));
        tap(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> mProfile.phoneNumberIdentity.isConfirmed);
        // "081 234 5678" under country 66 loses its spaces and leading 0: "66812345678".
        assertEquals("Caller identity: 66812345678", identity().getText().toString());
        assertTrue(identitySwitch().isChecked());
    }

    @Test
    public void aPaidNumberBecomesTheCallerIdentity() {
        enterPhoneNumber();
        tap(AlertDialog.BUTTON_POSITIVE); // Buy credits
        ShadowActivity.IntentForResult payment = shadowOf(mActivity).getNextStartedActivityForResult();
        // Returning RESULT_OK from the payment screen is enough to set the identity.
        shadowOf(mActivity).receiveResult(payment.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals("Caller identity: 66812345678", identity().getText().toString());
    }

    @Test
    public void aWrongSmsCodeTurnsTheSwitchBack() {
        // Set before requestSmsCode signs up; the wrong code is then expected to leave isConfirmed
        // false and the switch off.
        UserProfile.getInstance().phoneNumberIdentity.isConfirmed = true; // a number confirmed before
        requestSmsCode();
        enter(android.R.id.text1, "0");
        tap(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> !identitySwitch().isChecked());
        assertFalse(mProfile.phoneNumberIdentity.isConfirmed);
        identitySwitch().performClick();
        // Clicking the switch again after the failure shows PRIVATE.
        assertEquals("Caller identity: PRIVATE", identity().getText().toString());
    }

    @Test
    public void goingPrivateTwiceInADayAsksForPayment() {
        mProfile = signUp();
        // Starts from a confirmed, new, public number.
        mProfile.phoneNumberIdentity.phoneNumber = "66812345678";
        mProfile.phoneNumberIdentity.isPhoneNumberNew = true;
        mProfile.phoneNumberIdentity.isConfirmed = true;
        mProfile.phoneNumberIdentity.isPrivate = false;
        openSettings();
        // The first switch to private is free.
        identitySwitch().performClick();
        assertEquals("Caller identity: PRIVATE", identity().getText().toString());
        // Back to public, then private again: the second private switch in a day asks for payment
        // with the lifetime-unlock message.
        identitySwitch().performClick();
        identitySwitch().performClick();
        assertEquals(mActivity.getString(R.string.unlock_private_identity_lifetime), message());
        tap(AlertDialog.BUTTON_POSITIVE); // Buy credits
        ShadowActivity.IntentForResult payment = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals("DetailsActivity.credit_action", payment.intent.getAction());
        // A paid result turns the identity private.
        shadowOf(mActivity).receiveResult(payment.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals("Caller identity: PRIVATE", identity().getText().toString());
    }

    @Test
    public void theShareIconsStartTheirIntents() {
        signUp();
        openSettings();
        mSettings.findViewById(R.id.settings_share_chat).performClick();
        // The chat icon opens chat support; the email icon opens a chooser wrapping a
        // message/rfc822 intent.
        assertEquals("DetailsActivity.chat_support_action", shadowOf(mActivity).getNextStartedActivity().getAction());
        mSettings.findViewById(R.id.settings_share_email).performClick();
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("message/rfc822", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        Intent video = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://www.youtube.com/watch?v=ADqfg1coDiM"));
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new android.content.pm.ActivityInfo();
        player.activityInfo.packageName = "video.player";
        player.activityInfo.name = "Player";
        // A resolver registered for this exact intent gives the video link a target, and the
        // started intent must carry the same data.
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(video, player);
        mSettings.findViewById(R.id.settings_share_youtube).performClick();
        assertEquals(video.getData(), shadowOf(mActivity).getNextStartedActivity().getData());

        mSettings.findViewById(R.id.settings_share_facebook).performClick();
        // Pressing Post on the share dialog ends with a toast starting "Posted story".
        tap(AlertDialog.BUTTON_POSITIVE); // Post
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Posted story"));
    }

    @Test
    public void anEmptyAnswerToTheEmailComplains() throws Exception {
        mProfile = signUp();
        openSettings();
        BackendServer.stop();
        // After the stub stops, a JDK HTTP server takes its port and answers every path with
        // status 200 and length −1, which means no body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), BackendServer.PORT), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1); // an empty body
            exchange.close();
        });
        server.start();
        try {
            mSettings.findViewById(R.integer.settings_email_action).performClick();
            enter(android.R.id.text1, "me@example.com");
            tap(AlertDialog.BUTTON_POSITIVE);
            idleUntil(() -> "Error".equals(shadowOf(dialog()).getTitle().toString()));
            // An empty reply leaves hasEmail false and shows an Error dialog.
            assertFalse(mProfile.hasEmail);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}

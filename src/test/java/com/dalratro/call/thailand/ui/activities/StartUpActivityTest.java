/*
 * Tests of the start screen's flow from the splash either to the sign-up form or straight on to
 * MainActivity. start builds and resumes the activity. startAndSignUp idles the main looper past
 * the splash and then taps sign-up. assertOpensMainActivity idles until the activity is finishing
 * and checks the activity it launched. Failure cases either stop the stub BackendServer or replace
 * it with a one-off HttpServer on the same port, then read the complaint dialog through
 * complaintAfterSignUp. Legacy cases write old shared-preference files before starting, so the
 * startup code finds an earlier account.
 */
package com.dalratro.call.thailand.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dalratro.call.thailand.AppTestCase;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.interfaces.IConstants;
import com.dalratro.call.thailand.models.UserProfile;
import com.dalratro.call.thailand.stubs.BackendServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

public class StartUpActivityTest extends AppTestCase {

    private static StartUpActivity start() {
        // setup() runs create, start and resume, so the activity comes back already showing its
        // splash.
        return Robolectric.buildActivity(StartUpActivity.class).setup().get();
    }

    private static StartUpActivity startAndSignUp() {
        StartUpActivity activity = start();
        // Three seconds of looper time is enough for the sign-up form to replace the splash, as
        // newUserSeesSignUpAfterTheSplash checks.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        activity.findViewById(R.id.sign_up_button).performClick();
        return activity;
    }

    /** @brief StartUpActivity waits for the rates and the SIP registration, then opens MainActivity. */
    private static void assertOpensMainActivity(StartUpActivity activity) {
        idleUntil(activity::isFinishing);
        // getNextStartedActivity removes the intent from the shadow's queue, so each call returns
        // a different started activity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void newUserSeesSignUpAfterTheSplash() {
        StartUpActivity activity = start();
        // While the splash layout is up, the sign-up button is not in the view tree, so the lookup
        // returns null.
        assertNull(activity.findViewById(R.id.sign_up_button));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNotNull(activity.findViewById(R.id.sign_up_button));
    }

    @Test
    public void signingUpSavesTheProfileAndOpensMainActivity() {
        StartUpActivity activity = startAndSignUp();
        assertOpensMainActivity(activity);
        UserProfile profile = UserProfile.getInstance();
        assertTrue(profile.isRegistered && profile.isDeviceAccount);
        // Recomputes the stub backend's reply for this app key; its first '#'-separated field is
        // the user name the profile should now hold.
        assertEquals(BackendServer.createAccount("", profile.appKey).split("#")[0], profile.userName);
        // The profile is stored as JSON in the app's shared preferences, so finding the
        // XMPPUserName field shows that the saved copy names the new user.
        assertTrue(activity.getSharedPreferences(IConstants.PREFS_NAME, 0).getString(IConstants.PROFILE, "")
                .contains("\"XMPPUserName\":\"" + profile.userName + "\""));
    }

    /** @brief The complaint shown after a failed sign-up; the form stays for another try. */
    private static String complaintAfterSignUp() {
        StartUpActivity activity = startAndSignUp();
        // The button is enabled again once the failure has been handled, which is the point at
        // which the dialog can be read.
        idleUntil(() -> activity.findViewById(R.id.sign_up_button).isEnabled());
        assertFalse(UserProfile.getInstance().isRegistered);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog body is read from the platform's standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aShortSignUpAnswerShowsTheMessage() throws Exception {
        // The stub is stopped first to free its port for the server below.
        BackendServer.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                BackendServer.PORT), 0);
        // Answers /signup with the 9-byte body "100001#pw", which has just two '#'-separated
        // fields. The declared length matches the byte count.
        server.createContext("/signup", ex -> {
            ex.sendResponseHeaders(200, 9);
            ex.getResponseBody().write("100001#pw".getBytes());
            ex.close();
        });
        server.start();
        try {
            assertEquals("No enough parameter returned from server to setup a new account.",
                    complaintAfterSignUp());
        } finally {
            // stop(0) frees the port at once, even when the assertion throws.
            server.stop(0);
        }
    }

    @Test
    public void anUnreachableBackendShowsTheMessage() {
        // With nothing listening on the port, the request cannot connect, and the complaint shown
        // is the app's failed_to_connect string.
        BackendServer.stop();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.failed_to_connect),
                complaintAfterSignUp());
    }

    @Test
    public void aReturningUserReachesMainActivity() {
        signUp();
        assertOpensMainActivity(start());
    }

    @Test
    public void aLegacyAccountIsMigratedAndStarts() {
        Context context = RuntimeEnvironment.getApplication();
        // Old-format settings: a device-account flag and a hashed app key, written to the legacy
        // preferences file.
        context.getSharedPreferences("DalraTroPrefsFile", Context.MODE_PRIVATE).edit()
                .putBoolean("com.dalratro.android.callLebanon.ISDEVICEACCOUNT", true)
                .putString("com.dalratro.android.callLebanon.APP_KEY_Hashed", "old-key").apply();
        // The second legacy file holds the SIP identity; each key is the setting name, a dot and
        // the file name.
        String fileName = "org.doubango.ngn.utils.NgnConfigurationEntry";
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
                .putString("IDENTITY_IMPI." + fileName, "100777")
                .putString("IDENTITY_PASSWORD." + fileName, "secret")
                .putString("NETWORK_REALM." + fileName, "127.0.0.1").apply();
        assertOpensMainActivity(start());
        // Migration carries the legacy IMPI value over as the profile's user name.
        assertEquals("100777", UserProfile.getInstance().userName);
    }

    @Test
    public void anIncompleteLegacyAccountGoesToSignUp() {
        // Only the device-account flag is set, with no key and no identity, so startup falls back
        // to the sign-up form and the profile stays unregistered.
        RuntimeEnvironment.getApplication().getSharedPreferences("DalraTroPrefsFile", Context.MODE_PRIVATE)
                .edit().putBoolean("com.dalratro.android.callLebanon.ISDEVICEACCOUNT", true).apply();
        StartUpActivity activity = start();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNotNull(activity.findViewById(R.id.sign_up_button));
        assertFalse(UserProfile.getInstance().isRegistered);
    }

    @Test
    public void aReturningUserWhoLeavesTheSplashAndComesBackReachesMainActivity() {
        signUp();
        // Pausing and resuming before any idling checks that the handoff to MainActivity still
        // happens when the splash loses focus and comes back.
        assertOpensMainActivity(Robolectric.buildActivity(StartUpActivity.class).setup().pause().resume().get());
    }
}

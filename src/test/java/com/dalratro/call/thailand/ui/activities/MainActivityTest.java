/*
 * Robolectric tests of MainActivity for a user who has already signed up. The first test checks
 * the pager's tabs, then hands a payment result back through the activity and checks that the
 * shared profile and the Settings switch both reflect the confirmed identity. The second test
 * steps through the handoff from the start screen to the main screen in the order the platform
 * uses. It checks that a dialog raised on the main screen in the middle of that handoff outlives
 * the start screen's destruction.
 */
package com.dalratro.call.thailand.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Switch;

import com.dalratro.call.thailand.AppTestCase;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.models.UserProfile;
import com.dalratro.call.thailand.util.Notifier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestCase {

    @Test
    public void showsTheFiveTabsAndPassesAPaymentResultToSettings() {
        signUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Five pages, so index 4 is the last one and must be titled Settings.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("Settings", pager.getAdapter().getPageTitle(4));

        // The caller identity payment, as SettingsFragment starts it from its activity
        Intent payment = new Intent(activity, DetailsActivity.class).setAction("DetailsActivity.credit_action");
        // receiveResult finds the pending request by matching this intent, so the start has to
        // come first; the result is then delivered under request code 60002.
        activity.startActivityForResult(payment, 60002);
        shadowOf(activity).receiveResult(payment, Activity.RESULT_OK, new Intent());

        // An OK result with an empty data intent is enough to mark the profile singleton's
        // identity confirmed and to turn on the switch in the Settings tab.
        assertTrue(UserProfile.getInstance().phoneNumberIdentity.isConfirmed);
        assertTrue(((Switch) activity.findViewById(R.id.activate_identity_switch)).isChecked());
    }

    @Test
    public void aMessageOnTheMainScreenStaysWhenTheStartScreenCloses() {
        signUp();
        ActivityController<StartUpActivity> start = Robolectric.buildActivity(StartUpActivity.class).setup();
        // The start screen's lifecycle is only stepped by hand after it has started finishing.
        idleUntil(start.get()::isFinishing);
        // As the platform runs it: the start screen pauses, the main screen starts and shows a
        // message, then the start screen is destroyed.
        start.pause();
        Robolectric.buildActivity(MainActivity.class).setup();
        Notifier.getInstance().complain("Failed to connect");
        // The dialog is captured before the start screen is destroyed, so the assertion checks
        // this exact dialog and not whatever is latest afterwards.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        start.stop().destroy();
        assertTrue(dialog.isShowing());
    }
}

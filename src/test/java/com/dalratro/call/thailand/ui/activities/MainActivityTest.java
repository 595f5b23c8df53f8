package com.dalratro.call.thailand.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Switch;

import com.dalratro.call.thailand.AppTestCase;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.models.UserProfile;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

    @Test
    public void showsTheFiveTabsAndPassesAPaymentResultToSettings() {
        signUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("Settings", pager.getAdapter().getPageTitle(4));

        // The caller identity payment, as SettingsFragment starts it from its activity
        Intent payment = new Intent(activity, DetailsActivity.class).setAction("DetailsActivity.credit_action");
        activity.startActivityForResult(payment, 60002);
        shadowOf(activity).receiveResult(payment, Activity.RESULT_OK, new Intent());

        assertTrue(UserProfile.getInstance().phoneNumberIdentity.isConfirmed);
        assertTrue(((Switch) activity.findViewById(R.id.activate_identity_switch)).isChecked());
    }
}

/*
 * Main screen: a ViewPager holds the TabsPagerAdapter's pages and opens on the third. Activity
 * results are routed by request code: payment results go to the fifth tab, and numbers picked from
 * contact details open a new call screen. Notifier follows this activity's lifecycle.
 */
package com.dalratro.call.thailand.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.ui.adapters.TabsPagerAdapter;
import com.dalratro.call.thailand.ui.fragments.PaymentFragment;
import com.dalratro.call.thailand.util.Notifier;

/**
 * The main screen: the five tabs of {@link TabsPagerAdapter} in a ViewPager.
 */
public class MainActivity extends ActionBarActivity {

    private TabsPagerAdapter mTabsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mTabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // The limit equals the page count, so every tab's page stays alive off screen.
        viewPager.setOffscreenPageLimit(mTabsPagerAdapter.getCount());
        viewPager.setAdapter(mTabsPagerAdapter);
        // Index 2 is the third of the zero-based pages.
        viewPager.setCurrentItem(2);
        Notifier.getInstance().onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Notifier.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Notifier.getInstance().onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Notifier.getInstance().onDestroy();
    }

    /**
     * @brief Payment results of the caller identity go to the settings tab; a number picked in
     *        the contact details (1987) opens the call screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PaymentFragment.VERIFY_NUMBER_PAYMENT || requestCode == PaymentFragment.HIDE_NUMBER_PAYMENT) {
            // Index 4 is the fifth tab; results of the two caller-identity payments go to it.
            mTabsPagerAdapter.getItem(4).onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 1987 && resultCode == RESULT_OK && data != null
                && data.hasExtra("phone_number")) {
            // Reached only for request 1987 with RESULT_OK and a phone_number extra;
            // ContactsListFragment starts that request through this activity, and the number is
            // passed on under the same key.
            Intent intent = new Intent(this, AudioVideoCallActivity.class);
            intent.putExtra("phone_number", data.getStringExtra("phone_number"));
            startActivity(intent);
        }
    }
}

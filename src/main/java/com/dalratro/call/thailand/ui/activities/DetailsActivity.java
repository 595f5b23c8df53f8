/*
 * Shows a single detail screen: the intent's action picks which fragment fills details_container,
 * and the extras supply its arguments. The activity keeps that fragment so it can forward activity
 * results to it. It passes its lifecycle and the alert, complain and wait-screen calls on to the
 * shared Notifier.
 */
package com.dalratro.call.thailand.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.ui.fragments.AboutFragment;
import com.dalratro.call.thailand.ui.fragments.CallRatesFragment;
import com.dalratro.call.thailand.ui.fragments.ContactDetailFragment;
import com.dalratro.call.thailand.ui.fragments.ContactsListFragment;
import com.dalratro.call.thailand.ui.fragments.DialerLocationFragment;
import com.dalratro.call.thailand.ui.fragments.LinkAccountsFragment;
import com.dalratro.call.thailand.ui.fragments.LiveChatSupportFragment;
import com.dalratro.call.thailand.ui.fragments.PaymentFragment;
import com.dalratro.call.thailand.util.Notifier;

/**
 * Hosts one screen, chosen by the intent's action.
 */
public class DetailsActivity extends ActionBarActivity {

    /**
     * The fragment in details_container, or null when the action matched none; it receives the
     * forwarded activity results.
     */
    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        Notifier.getInstance().onCreate(this);

        // A fragment is built only on first creation; after recreation the fragment manager has
        // already restored it, so it is looked up instead of adding a second copy.
        if (savedInstanceState == null) {
            mFragment = createFragment(getIntent());
            if (mFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.details_container, mFragment).commit();
            }
        } else {
            mFragment = getSupportFragmentManager().findFragmentById(R.id.details_container);
        }
    }

    private Fragment createFragment(Intent intent) {
        // A missing action becomes an empty string, because switching on a null String throws; the
        // empty string then falls to default.
        String action = intent.getAction() == null ? "" : intent.getAction();
        // Missing extras give an empty Bundle, so the reads below return defaults: 0 for the
        // amount, false for both flags, 0 for the contact id and null for the lookup key.
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        switch (action) {
            case "DetailsActivity.credit_action":
                return PaymentFragment.getInstance(extras.getInt(PaymentFragment.AMOUNT),
                        extras.getBoolean(PaymentFragment.ONLY_ALLOW_BUY),
                        extras.getBoolean(PaymentFragment.DELIVER_RESULT));
            case "DetailsActivity.rates_action":
                return CallRatesFragment.newInstance();
            case "DetailsActivity.chat_support_action":
                return new LiveChatSupportFragment();
            case "DetailsActivity.def_dial_code_action":
                return new DialerLocationFragment();
            case "DetailsActivity.about_action":
                return new AboutFragment();
            case "DetailsActivity.link_dev_fb_action":
                return new LinkAccountsFragment();
            case "DetailsActivity.contact_details_action":
                return ContactDetailFragment.newInstance(extras.getLong(ContactsListFragment.CONTACT_ID),
                        extras.getString(ContactsListFragment.CONTACT_LOOKUP_KEY));
            // An unknown action leaves the container empty and mFragment null.
            default:
                return null;
        }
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result the activity receives is also handed to the hosted fragment, whatever its
        // request code.
        if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void alert(String title, String message) {
        Notifier.getInstance().notify(title, message);
    }

    /**
     * @brief Asks a yes/no question; yes runs the first runnable, no the second.
     */
    public void alert(String title, String message, final Runnable yes, final Runnable no) {
        // Only the positive button runs yes; any other button, such as the negative one, runs no.
        Notifier.getInstance().notify(title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                (which == DialogInterface.BUTTON_POSITIVE ? yes : no).run();
            }
        }, null);
    }

    public void complain(String message) {
        Notifier.getInstance().complain(message);
    }

    public void setWaitScreen(boolean visible) {
        Notifier.getInstance().setWaitScreen(visible);
    }
}

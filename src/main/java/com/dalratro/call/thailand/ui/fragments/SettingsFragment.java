/*
 * Runs the settings screen: a list of actions that open DetailsActivity screens, a caller-identity
 * switch, an email-linking flow and share icons. Toggling the switch goes through onToggleClicked.
 * It either applies the identity at once, asks for payment, or collects a phone number and
 * confirms it by payment or by SMS code; payment results come back through onActivityResult. The
 * identity steps change the shared UserProfile singleton, save it, and call
 * revertCallerIdentitySwitch so the control shows the stored state. mActivity is valid only
 * between onAttach and onDetach. onCreate, onResume, onPause, onSaveInstanceState and onDestroy
 * are passed on to the Facebook UiLifecycleHelper.
 */
package com.dalratro.call.thailand.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.Spactron;
import com.dalratro.call.thailand.models.Country;
import com.dalratro.call.thailand.models.CountryListFactory;
import com.dalratro.call.thailand.models.GsonResponse;
import com.dalratro.call.thailand.models.SettingsItem;
import com.dalratro.call.thailand.models.UserProfile;
import com.dalratro.call.thailand.services.VoIPService;
import com.dalratro.call.thailand.ui.activities.DetailsActivity;
import com.dalratro.call.thailand.ui.activities.MainActivity;
import com.dalratro.call.thailand.ui.adapters.SettingsFragmentAdapter;
import com.dalratro.call.thailand.ui.adapters.SpinnerCountryAdapter;
import com.dalratro.call.thailand.util.Notifier;
import com.dalratro.call.thailand.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment {
    
    /**
     * Used both as the log tag and as the tag of every Volley request this fragment queues.
     */
    private static final String TAG = SettingsFragment.class.getCanonicalName();
    
    /**
     * Request code for a payment that confirms a new caller-ID number; onActivityResult tells it
     * apart from the private-identity purchase and from Facebook results.
     */
    private static final int REQUEST_PAYMENT_CALLERID = 60002;
    
    /**
     * Request code for the purchase that unlocks a private identity inside the one-day waiting
     * window.
     */
    private static final int REQUEST_PAYMENT_PRIVATE_ID = 60003;
    
    /**
     * Set in onAttach and cleared in onDetach. The SMS dismiss listener checks it for null before
     * opening the code dialog, because the network reply can arrive after the fragment has left
     * its activity.
     */
    private MainActivity   mActivity;
    
    /**
     * Shows the current caller identity. onViewCreated fills it and togglePhoneNumberAsIdentity
     * refreshes it.
     */
    private TextView      mIdentityTextView;
    
    /**
     * The process-wide profile singleton. Every flow here changes its fields in place and then
     * calls saveProfile to persist them.
     */
    private UserProfile   mUserProfile;
    
    /**
     * Runs on each Facebook session state change that follows Session.openActiveSession in the
     * share listener. It shows the feed dialog only once the session is open and a share was asked
     * for. publishFeedDialog clears isFbShare, so later state changes don't show it again.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
    
                                           @Override
                                           public void call(Session session, SessionState state, Exception exception) {
                                               if (state.isOpened() && isFbShare)
                                                   publishFeedDialog();
                                           }
                                       };
    
    /**
     * Shared by every settings row. It switches on the clicked view's id against the same
     * R.integer values that setListViewItems passes to each SettingsItem, so each row's id must
     * carry that value for its action to run.
     */
    View.OnClickListener  actionListener;
    
    /**
     * Facebook helper that keeps the session and pending native share dialogs in step with this
     * fragment. It is built in onCreate and fed by the overrides below.
     */
    private UiLifecycleHelper uiHelper;
    
    /**
     * The helper's saved state goes into the same bundle that onCreate later passes back to
     * uiHelper.onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }
    
    /**
     * Plain factory; the fragment takes no arguments, and all its state comes from the UserProfile
     * singleton.
     */
    public static Fragment newInstance() {
        return new SettingsFragment();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        actionListener = new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.integer.settings_about_action:
                        showAboutActivity();
                    break;
                    case R.integer.settings_payment_action:
                        showBuyCreditActivity();
                    break;
                    case R.integer.settings_rates_action:
                        showRatesActivity();
                    break;
                    case R.integer.settings_default_dial_code_action:
                        showDefCountryCode();
                    break;
                    case R.integer.settings_link_accounts_action:
                        showBindAccount();
                    break;
                    case R.integer.settings_email_action:
                        // A profile that is not a device account is tied to Facebook, so it gets a
                        // notice and no email dialogs. A device account with an email already
                        // added goes straight to code verification; without one it first adds the
                        // address.
                        if (!mUserProfile.isDeviceAccount)
                            Notifier.getInstance()
                                    .notify("E-mail", "Your account is already linked to Facebook email", R.string.ok);
                        else
                            if (mUserProfile.hasEmail)
                                verifyEmailAddress();
                            else
                                addEmailAddress();
                    break;
                }
            }
        };
        // Read before onViewCreated, which uses the profile to set the switch and the texts.
        mUserProfile = UserProfile.getInstance();
        // No status callback is given here. The share listener passes its own callback when it
        // opens a session.
        uiHelper = new UiLifecycleHelper(mActivity, null);
        uiHelper.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain android.R.id.list, the identity switch or toggle button, the
        // identity texts and the four share icons that onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_settings, null);
    }
    
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header and footer are inflated without a parent, and the ListView adds them as
        // non-selectable rows.
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View headerView = inflater.inflate(R.layout.fragment_settings_header, null);
        View footerView = inflater.inflate(R.layout.fragment_settings_footer, null);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        // Added before setListViewItems calls setAdapter, since older ListView versions accept
        // header and footer views only before an adapter is set.
        listView.addHeaderView(headerView, null, false);
        listView.addFooterView(footerView, null, false);
        setListViewItems(listView);
        // ICS and later use a Switch, and older devices a ToggleButton. In both, checked means the
        // phone number is shown (not private). The checked state is set before the listener is
        // attached, so the initial value does not start onToggleClicked.
        if (Utils.hasICS()) {
            ((Switch) view.findViewById(R.id.activate_identity_switch))
                    .setChecked(!mUserProfile.phoneNumberIdentity.isPrivate);
            ((Switch) view.findViewById(R.id.activate_identity_switch))
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            onToggleClicked(isChecked);
                        }
                    
                    });
        } else {
            ((ToggleButton) view.findViewById(R.id.togglebutton)).setChecked(!mUserProfile.phoneNumberIdentity.isPrivate);
            ((ToggleButton) view.findViewById(R.id.togglebutton))
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            onToggleClicked(isChecked);
                        }
                    });
        }
        mIdentityTextView = (TextView) view.findViewById(R.id.settigns_identity_text);
        // Only a confirmed number changes the text. Otherwise the layout's own text stays. A
        // public identity shows the number without leading zeros, for example "0066812" as
        // "66812".
        if (mUserProfile.phoneNumberIdentity.isConfirmed)
            mIdentityTextView.setText(mUserProfile.phoneNumberIdentity.isPrivate ? "Caller identity: PRIVATE"
                    : String.format("Caller identity: %s",
                            removeLeadingZeros(mUserProfile.phoneNumberIdentity.phoneNumber)));
        ((TextView) view.findViewById(R.id.settings_account_number)).setText(mUserProfile.userName);
        // Tapping the identity row asks for a new number at any time, whatever the switch shows.
        view.findViewById(R.id.settings_caller_identity).setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
                SettingsFragment.this.addPhoneNumber();
            }
        });
        setShareListeners(view);
    }
    
    private void setListViewItems(ListView listView) {
        // The rows show in the order they are added. Each gets the action id that actionListener
        // switches on, a title, an icon and the shared listener.
        SettingsFragmentAdapter adapter = new SettingsFragmentAdapter(mActivity, 0);
        adapter.add(new SettingsItem(R.integer.settings_payment_action, R.string.buy_credits, R.drawable.payment_logo,
                actionListener));
        adapter.add(new SettingsItem(R.integer.settings_rates_action, R.string.check_rates, R.drawable.spactron_rates,
                actionListener));
        adapter.add(new SettingsItem(R.integer.settings_email_action, R.string.confirm_email, R.drawable.email_confirm,
                actionListener));
        adapter.add(new SettingsItem(R.integer.settings_default_dial_code_action, R.string.dialer_location,
                R.drawable.dialer_location, actionListener));
        adapter.add(new SettingsItem(R.integer.settings_link_accounts_action, R.string.link_facebook_device,
                R.drawable.link_facebook_device, actionListener));
        adapter.add(new SettingsItem(R.integer.settings_about_action, R.string.about_application,
                R.drawable.settings_phone, actionListener));
        listView.setAdapter(adapter);
    }
    
    private void setShareListeners(View view) {
        // All four icons share one listener, which reads each icon's tag to pick the action. The
        // footer layout must give each icon a String tag.
        ImageView facebookShare = (ImageView) view.findViewById(R.id.settings_share_facebook);
        ImageView emailShare = (ImageView) view.findViewById(R.id.settings_share_email);
        ImageView chatShare = (ImageView) view.findViewById(R.id.settings_share_chat);
        ImageView youtubeShare = (ImageView) view.findViewById(R.id.settings_share_youtube);
        facebookShare.setOnClickListener(shareActionListener);
        emailShare.setOnClickListener(shareActionListener);
        chatShare.setOnClickListener(shareActionListener);
        youtubeShare.setOnClickListener(shareActionListener);
    }
    
    /**
     * Decides what a switch change means. Unchecking asks for private: it applies at once when at
     * least a day has passed since the last switch to private, otherwise it asks for a purchase.
     * Checking asks for public: a new confirmed number applies at once, a new unconfirmed one goes
     * to confirmation, and with no new number the user is asked for one.
     */
    private void onToggleClicked(boolean isChecked) {
        // revertCallerIdentitySwitch and togglePhoneNumberAsIdentity set the control with
        // setChecked, which calls this listener again. This check ends that loop without doing
        // anything.
        if (mUserProfile.phoneNumberIdentity.isPrivate == !isChecked) // switch already matches the stored state
            return;
        if (!isChecked && isAllowedToSwitch())
            togglePhoneNumberAsIdentity(false);
        else if (!isChecked)
            buyCreditsForPrivateIdentity();
        else if (mUserProfile.phoneNumberIdentity.isPhoneNumberNew)
            if (mUserProfile.phoneNumberIdentity.isConfirmed)
                togglePhoneNumberAsIdentity(true);
            else
                selectConfirmationMethod(mUserProfile.phoneNumberIdentity.phoneNumber);
        else
            addPhoneNumber();
    }
    
    /**
     * Recursive: each call trims the text and removes one leading '0', so "  0081" becomes "081"
     * and then "81". Null or empty input comes back unchanged. An all-zero input such as "00" ends
     * as "". The recursion depth equals the count of leading zeros.
     */
    private String removeLeadingZeros(String phoneNumber) {
        if (Utils.isNullOrEmpty(phoneNumber))
            return phoneNumber;
        else
            phoneNumber = phoneNumber.trim();
        if (phoneNumber.startsWith("0"))
            phoneNumber = phoneNumber.substring(1);
        else
            return phoneNumber;
        return removeLeadingZeros(phoneNumber);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not MainActivity. Every Intent and
        // dialog here is built on this reference.
        this.mActivity = (MainActivity) activity;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so late network callbacks can tell the fragment is gone.
        mActivity = null;
    }
    
    /**
     * On Next, the national number is reduced to digits, its leading zeros are dropped and the
     * spinner's country code is put in front. Example: code "66" and "081-234" give "81234", then
     * "6681234". The combined number must match Patterns.PHONE and the national part must not be
     * empty. Cancel, dismissing the dialog or an invalid number turns the switch back to the stored
     * state.
     */
    private void addPhoneNumber() {
        showPhoneNumber("Phone number", "Please enter your phone number without international code",
                InputType.TYPE_CLASS_PHONE).setPositiveButton("Next", new DialogInterface.OnClickListener() {
        
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The country code text is filled by the spinner's selection listener set up in
                // showPhoneNumber.
                String countryCode = ((TextView) ((AlertDialog) dialog).findViewById(R.id.country_code)).getText()
                        .toString();
                String phoneNumber = ((EditText) ((AlertDialog) dialog).findViewById(R.id.phone_number)).getText()
                        .toString().trim();
                // Spaces, dashes, brackets and any other non-digits are removed before the leading
                // zeros, so "0 81-2" becomes "0812" and then "812".
                phoneNumber = phoneNumber.replaceAll("\\D", "");
                phoneNumber = SettingsFragment.this.removeLeadingZeros(phoneNumber);
                String internationalNumber = countryCode + phoneNumber;
                String MOBILE_PATTERN = Patterns.PHONE.toString();
                // The empty check catches input that has no digits other than zeros. The country
                // code alone might still match the phone pattern.
                if (!internationalNumber.matches(MOBILE_PATTERN) || Utils.isNullOrEmpty(phoneNumber)) {
                    Toast.makeText(mActivity, "Enter a valid phone number", Toast.LENGTH_LONG).show();
                    // An invalid entry leaves the switch where the tap put it, so it is set back
                    // to the stored state.
                    revertCallerIdentitySwitch();
                } else {
                    dialog.dismiss();
                    mUserProfile.saveProfile();
                    selectConfirmationMethod(internationalNumber);
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() runs the cancel listener below, which reverts the switch. Dismissing
                // closes the dialog afterwards.
                dialog.cancel();
                dialog.dismiss();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        
            @Override
            public void onCancel(DialogInterface dialog) {
                revertCallerIdentitySwitch();
            }
        }).create().show();
    }
    
    /**
     * Both choices store the number as not confirmed and set isPhoneNumberNew before leaving. Then
     * the payment result or the SMS confirmation finds them in the profile. Cancelling the dialog
     * reverts the switch.
     */
    private void selectConfirmationMethod(final String phoneNumber) {
        // The positive button (buy credits) leads to payment and the negative one (receive SMS) to
        // an SMS code. The number is chosen on the previous screen, so it is passed in here.
        Notifier.getInstance().notify(R.string.verify_number_title, R.string.verify_number_or_buy_credits,
                R.string.buy_credits, R.string.receive_sms, new DialogInterface.OnClickListener() {
                
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // These fields are not saved here. onActivityResult saves them
                                // after either payment outcome, and confirmPhoneNumber saves them
                                // only after a correct code.
                                SettingsFragment.this.mUserProfile.phoneNumberIdentity.isPhoneNumberNew = true;
                                SettingsFragment.this.mUserProfile.phoneNumberIdentity.phoneNumber = phoneNumber;
                                SettingsFragment.this.mUserProfile.phoneNumberIdentity.isConfirmed = false;
                                // One credit is bought. The result arrives with
                                // REQUEST_PAYMENT_CALLERID, and onActivityResult sets isConfirmed
                                // from it.
                                launchPaymentForResult(1, REQUEST_PAYMENT_CALLERID);
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                SettingsFragment.this.mUserProfile.phoneNumberIdentity.isPhoneNumberNew = true;
                                SettingsFragment.this.mUserProfile.phoneNumberIdentity.phoneNumber = phoneNumber;
                                SettingsFragment.this.mUserProfile.phoneNumberIdentity.isConfirmed = false;
                                getConfirmPhoneNumberCode(phoneNumber);
                            break;
                            // Any other button just closes the dialog and leaves the profile as it
                            // was.
                            default:
                                dialogInterface.dismiss();
                            break;
                        }
                    }
                }, null, new DialogInterface.OnCancelListener() {
                
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        revertCallerIdentitySwitch();
                    }
                });
    }
    
    /**
     * Shown when the user unchecks the switch within a day of the last switch to private. Buying
     * leads to payment under REQUEST_PAYMENT_PRIVATE_ID.
     */
    private void buyCreditsForPrivateIdentity() {
        Notifier.getInstance().notify(R.string.verify_number_title, R.string.unlock_private_identity_lifetime,
                R.string.buy_credits, R.string.cancel, new DialogInterface.OnClickListener() {
                
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                launchPaymentForResult(1, REQUEST_PAYMENT_PRIVATE_ID);
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cancel() fires the cancel listener, which puts the switch back
                                // to the stored (public) state.
                                dialogInterface.cancel();
                                dialogInterface.dismiss();
                            break;
                        }
                    }
                }, null, new DialogInterface.OnCancelListener() {
                
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        revertCallerIdentitySwitch();
                    }
                });
    }
    
    /**
     * Opens DetailsActivity on its credit screen with the amount and the flags that limit it to a
     * purchase and ask it to return a result. The activity, not this fragment, starts it, so the
     * result reaches this fragment's onActivityResult only if MainActivity passes it on.
     */
    private void launchPaymentForResult(int amount, int requestCode) {
        Intent intent = new Intent(mActivity, DetailsActivity.class);
        intent.setAction("DetailsActivity.credit_action");
        intent.putExtra(PaymentFragment.AMOUNT, amount);
        intent.putExtra(PaymentFragment.DELIVER_RESULT, true);
        intent.putExtra(PaymentFragment.ONLY_ALLOW_BUY, true);
        mActivity.startActivityForResult(intent, requestCode);
    }
    
    private void getConfirmPhoneNumberCode(final String phoneNumber) {
        // The wait screen stays up until the SMS request succeeds or fails. Each branch below
        // turns it off first.
        Notifier.getInstance().setWaitScreen(true);
        // The request URL comes from a string resource filled with the account name and the full
        // international number.
        String url = getResources().getString(R.string.generate_confirm_phone_number_code, mUserProfile.userName,
                phoneNumber);
        Spactron.getInstance().addToRequestQueue(new StringRequest(url, new Response.Listener<String>() {
        
            @Override
            public void onResponse(String response) {
                Notifier.getInstance().setWaitScreen(false);
                // The body is read with Boolean.parseBoolean, so only a case-insensitive "true"
                // counts as sent. Any other text is treated like a network error.
                if (Boolean.parseBoolean(response))
                    Notifier.getInstance().notify("Receive Code",
                            "An SMS containing the confirmation code has been sent to the provided phone number",
                            new DialogInterface.OnDismissListener() {
                            
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // The code dialog is built on mActivity, so it opens only
                                    // while the fragment is still attached when the notice is
                                    // dismissed.
                                    if (mActivity != null)
                                        confirmPhoneNumber();
                                }
                            });
                else {
                    Notifier.getInstance().complain(
                            "Cannot send you the confirmation code, please contact our live support for help");
                    revertCallerIdentitySwitch();
                }
            }
        }, new Response.ErrorListener() {
        
            @Override
            public void onErrorResponse(VolleyError error) {
                Notifier.getInstance().setWaitScreen(false);
                Notifier.getInstance().complain(
                        "Cannot send you the confirmation code, please contact our live support for help");
                revertCallerIdentitySwitch();
            }
        }), TAG);
    }
    
    private void confirmPhoneNumber() {
        // Reads the code from the EditText that showInputDialog creates with id
        // android.R.id.text1.
        showInputDialog("Confirm", "Please enter code you received in confirmation SMS", InputType.TYPE_CLASS_NUMBER)
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Notifier.getInstance().setWaitScreen(true);
                        dialog.dismiss();
                        String code = ((EditText) ((AlertDialog) dialog).findViewById(android.R.id.text1)).getText()
                                .toString();
                        // The server checks the code against the account name. The number itself
                        // was sent earlier in getConfirmPhoneNumberCode.
                        String url = mActivity.getResources().getString(R.string.confirm_phone_number_url,
                                mUserProfile.userName, code);
                        dialog.dismiss();
                        Spactron.getInstance().addToRequestQueue(new StringRequest(url, new Response.Listener<String>() {
                        
                            @Override
                            public void onResponse(String response) {
                                // As with the SMS request, only a "true" body counts. The number
                                // is marked confirmed and saved before
                                // togglePhoneNumberAsIdentity(true) makes it the public identity
                                // and resets the switch.
                                if (Boolean.parseBoolean(response)) {
                                    mUserProfile.phoneNumberIdentity.isConfirmed = true;
                                    mUserProfile.saveProfile();
                                    togglePhoneNumberAsIdentity(true);
                                } else {
                                    Notifier.getInstance().complain("Please make sure you entered correct code!");
                                    revertCallerIdentitySwitch();
                                }
                                // On success this clears the wait screen a second time, after
                                // togglePhoneNumberAsIdentity has already cleared it.
                                Notifier.getInstance().setWaitScreen(false);
                            }
                        }, new Response.ErrorListener() {
                        
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Notifier.getInstance().setWaitScreen(false);
                                Notifier.getInstance().complain("Please make sure you entered correct code!");
                                revertCallerIdentitySwitch();
                            }
                        }), TAG);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Goes through the cancel listener, so Cancel and dismissing both put the
                        // switch back.
                        dialog.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        revertCallerIdentitySwitch();
                    }
                }).create().show();
    }
    
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void revertCallerIdentitySwitch() {
        // Checked means public, so the control is set to the opposite of isPrivate. Example: a
        // stored private identity unchecks it. The listener then sees a match and returns. Nothing
        // happens once the view is gone, for example when a network reply arrives after the view
        // was destroyed.
        if (Utils.hasICS() && getView() != null)
            ((Switch) getView().findViewById(R.id.activate_identity_switch))
                    .setChecked(mUserProfile.phoneNumberIdentity.isPrivate ? false : true);
        else if (getView() != null)
            ((ToggleButton) getView().findViewById(R.id.togglebutton))
                    .setChecked(mUserProfile.phoneNumberIdentity.isPrivate ? false : true);
    }
    
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setCallerIdentityToPrivate() {
        // Forces the control to unchecked. If that changes it, the listener runs
        // onToggleClicked(false) and the private rules there apply.
        if (Utils.hasICS() && getView() != null)
            ((Switch) getView().findViewById(R.id.activate_identity_switch)).setChecked(false);
        else if (getView() != null)
            ((ToggleButton) getView().findViewById(R.id.togglebutton)).setChecked(false);
    }
    
    /**
     * If the VoIP service is online it is uninitialized before the identity changes. Only a switch
     * to private stamps lastChangeTime, which starts the one-day window checked by
     * isAllowedToSwitch. The switch then shows the new identity.
     */
    private void togglePhoneNumberAsIdentity(boolean isChecked) {
        Notifier.getInstance().setWaitScreen(true);
        // The VoIP engine is shut down while it is online before the identity changes.
        if (VoIPService.getInstance().VaxIsOnline())
            VoIPService.getInstance().UnInitialize();
        if (isChecked)
            mUserProfile.phoneNumberIdentity.isPrivate = false;
        else {
            mUserProfile.phoneNumberIdentity.isPrivate = true;
            mUserProfile.phoneNumberIdentity.lastChangeTime = System.currentTimeMillis();
        }
        mUserProfile.saveProfile();
        // Same text rule as in onViewCreated, but not limited to a confirmed number.
        mIdentityTextView
                .setText(mUserProfile.phoneNumberIdentity.isPrivate ? "Caller identity: PRIVATE" : String
                        .format("Caller identity: %s",
                                removeLeadingZeros(mUserProfile.phoneNumberIdentity.phoneNumber)));
        // The stored state now holds the new identity, so this sets the control to match it, and
        // the listener returns at once.
        revertCallerIdentitySwitch();
        Notifier.getInstance().setWaitScreen(false);
    }
    
    private boolean isAllowedToSwitch() {
        long currentTime = System.currentTimeMillis();
        // Example: switched to private at 10:00; at 09:59 the next day the difference is
        // 86,340,000 ms, below DateUtils.DAY_IN_MILLIS (86,400,000), so a new switch needs a
        // purchase. From 10:00 it is allowed.
        return currentTime - mUserProfile.phoneNumberIdentity.lastChangeTime >= DateUtils.DAY_IN_MILLIS; // 1
                                                                                                        // day
    }
    
    /**
     * First step of linking an email to a device account. A success leads straight on to
     * verifyEmailAddress, where the code sent by email is entered.
     */
    private void addEmailAddress() {
        showInputDialog("Add Email", "Connect your account to email address in order to reclaim your credits later",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).setPositiveButton("Next", new DialogInterface.OnClickListener() {
        
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String email = ((EditText) ((AlertDialog) dialog).findViewById(android.R.id.text1)).getText()
                        .toString().trim();
                // The trimmed text must fully match Patterns.EMAIL_ADDRESS. Otherwise only a toast
                // is shown and no request is sent.
                if (!email.matches(Patterns.EMAIL_ADDRESS.toString()))
                    Toast.makeText(mActivity, "Enter a valid email address", Toast.LENGTH_LONG).show();
                else {
                    dialog.dismiss();
                    Notifier.getInstance().setWaitScreen(true);
                    // The address and the profile's appKey go into the URL from the string
                    // resource.
                    String url = getString(R.string.add_email_address_url, email, mUserProfile.appKey);
                    Spactron.getInstance().addToRequestQueue(new StringRequest(url, new Response.Listener<String>() {
                    
                        @Override
                        public void onResponse(String response) {
                            try {
                                // The body must be JSON that maps to GsonResponse, and isSuccess
                                // decides the outcome.
                                GsonResponse gsonResponse = new Gson().fromJson(response, GsonResponse.class);
                                // An empty body parses to null and counts as a failure.
                                if (gsonResponse != null && gsonResponse.isSuccess) {
                                    // hasEmail is saved first, so a later tap on the email row
                                    // goes to verification even if this dialog is closed.
                                    mUserProfile.hasEmail = true;
                                    mUserProfile.saveProfile();
                                    verifyEmailAddress();
                                } else
                                    Notifier.getInstance()
                                            .complain(
                                                    "Please check with our Live support to receive your confirmation email to verify the entered email");
                            } catch (JsonSyntaxException e) {
                            
                            }
                            // After the try block, so the wait screen is cleared even when the
                            // body is not valid JSON.
                            Notifier.getInstance().setWaitScreen(false);
                        }
                    }, new Response.ErrorListener() {
                    
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Notifier.getInstance()
                                    .complain(
                                            "Please check with our Live support to receive your confirmation email to verify the entered email");
                            Notifier.getInstance().setWaitScreen(false);
                        }
                    }), TAG);
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }
    
    private void verifyEmailAddress() {
        // Numeric input. The code typed here is sent with the appKey, not with the email address.
        showInputDialog("Verify Email", "Please check your email for confirmation code", InputType.TYPE_CLASS_NUMBER)
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = ((EditText) ((AlertDialog) dialog).findViewById(android.R.id.text1)).getText()
                                .toString();
                        // An empty code only shows a toast and sends no request.
                        if (Utils.isNullOrEmpty(code)) {
                            Toast.makeText(mActivity, "Enter pass code", Toast.LENGTH_LONG).show();
                        } else {
                            dialog.dismiss();
                            Notifier.getInstance().setWaitScreen(true);
                            String url = getString(R.string.verify_email_address_url, code, mUserProfile.appKey);
                            Spactron.getInstance().addToRequestQueue(new StringRequest(url, new Response.Listener<String>() {
                            
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        GsonResponse gsonResponse = new Gson().fromJson(response, GsonResponse.class);
                                        // Success sets hasConfirmedEmail, which this file does not
                                        // read again. hasEmail alone steers the email row.
                                        if (gsonResponse != null && gsonResponse.isSuccess) {
                                            mUserProfile.hasConfirmedEmail = true;
                                            mUserProfile.saveProfile();
                                            Notifier.getInstance().notify("Link to Email",
                                                    "Your account has been linked to your email address");
                                        } else
                                            Notifier.getInstance().complain(
                                                    "Please make sure you have entered correct code, or contact our live support for help");
                                    } catch (JsonSyntaxException e) {
                                        Log.d(TAG + " Exception: ", response);
                                        e.printStackTrace();
                                    } finally {
                                        // In finally, so a parse failure also clears the wait
                                        // screen.
                                        Notifier.getInstance().setWaitScreen(false);
                                    }
                                }
                            }, new Response.ErrorListener() {
                            
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Notifier.getInstance().complain(
                                            "Please check with our Live support to verify the entered email");
                                    Notifier.getInstance().setWaitScreen(false);
                                }
                            }), TAG);
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }
    
    /**
     * Builds, but does not show, a phone-entry dialog: a country spinner, a code label and a
     * number field from phone_number_input. The caller adds buttons, then creates and shows it.
     * The spinner starts empty and is filled when CountryListFactory calls back.
     */
    protected AlertDialog.Builder showPhoneNumber(String title, String message, int type) {
        final SpinnerCountryAdapter adapter = new SpinnerCountryAdapter(mActivity, android.R.layout.simple_dropdown_item_1line, new ArrayList<Country>());
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View view = inflater.inflate(R.layout.phone_number_input, null);
        final Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
        final TextView codeView = ((TextView) view.findViewById(R.id.country_code));
        // Tapping the code label opens the country spinner, so the label works as the visible
        // picker.
        codeView.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
                spinner.performClick();
            }
        });
        // The adapter's selection listener writes the chosen country's code into codeView. The
        // Next button reads it from there.
        spinner.setOnItemSelectedListener(adapter.getOnItemSelectedListener(codeView));
        CountryListFactory.getInstance().initialize(new Handler.Callback() {
        
            @Override
            public boolean handleMessage(Message message) {
                // 0: country list loaded
                if (message.what == 0) {
                    @SuppressWarnings("unchecked")
                    List<Country> countries = (List<Country>) message.obj;
                    adapter.addAll(countries);
                    adapter.setDropDownViewResource(R.layout.contact_list_item);
                    spinner.setAdapter(adapter);
                    // A Country built from the profile's originating name, ISO code and dial code
                    // is looked up in the adapter, so the list opens on the user's own country.
                    Country country = new Country(mUserProfile.originatingCountryName);
                    country.isoCode = mUserProfile.originatingCountryIso;
                    country.code = mUserProfile.originatingCountryCode;
                    int position = adapter.getPosition(country);
                    spinner.setSelection(position);
                }
                // Returning true marks every message as handled, including codes other than 0,
                // which change nothing.
                return true;
            }
        }, false, true);
        return new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message).setView(view);
    }
    
    /**
     * Wraps a single EditText in a LinearLayout. The field gets id android.R.id.text1, so callers
     * find it with findViewById on the dialog. The type argument sets its input type.
     */
    private AlertDialog.Builder showInputDialog(String title, String message, int type) {
        EditText input = new EditText(mActivity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // 10 dp turned into pixels for the side margins, for example 20 px at density 2.0. Half of
        // that, 10 px, becomes the padding further down.
        int dPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        params.setMargins(dPx, 0, dPx, 0);
        LinearLayout layout = new LinearLayout(mActivity);
        layout.setLayoutParams(params);
        input.setId(android.R.id.text1);
        input.setLayoutParams(params);
        input.setInputType(type);
        input.setBackgroundResource(R.drawable.text_view_background);
        dPx = dPx / 2;
        input.setPadding(dPx, dPx, dPx, dPx);
        layout.addView(input);
        return new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message).setView(layout);
    }
    
    /**
     * Each of these starters opens DetailsActivity, and its action string picks the screen to
     * show. None of them waits for a result, unlike launchPaymentForResult.
     */
    private void showBuyCreditActivity() {
        Intent intent = new Intent(mActivity, DetailsActivity.class);
        intent.setAction("DetailsActivity.credit_action");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }
    
    private void showRatesActivity() {
        Intent intent = new Intent(mActivity, DetailsActivity.class);
        intent.setAction("DetailsActivity.rates_action");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }
    
    private void showDefCountryCode() {
        Intent intent = new Intent(mActivity, DetailsActivity.class);
        intent.setAction("DetailsActivity.def_dial_code_action");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }
    
    private void showAboutActivity() {
        Intent intent = new Intent(mActivity, DetailsActivity.class);
        intent.setAction("DetailsActivity.about_action");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }
    
    private void showBindAccount() {
        Intent intent = new Intent(mActivity, DetailsActivity.class);
        intent.setAction("DetailsActivity.link_dev_fb_action");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }
    
    /**
     * Reached only from the chat share icon, not from a settings row.
     */
    private void showChatActivity() {
        Intent intent = new Intent(mActivity, DetailsActivity.class);
        intent.setAction("DetailsActivity.chat_support_action");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }
    
    /*-
     * ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
     *                                                 Social Networking
     * ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
     */
    private boolean           isFbShare;
    private View.OnClickListener shareActionListener = new View.OnClickListener() {
                                                      
                                                      @Override
                                                      public void onClick(View v) {
                                                          // The icon's tag picks the action. A tag that is not
                                                          // a String throws ClassCastException, and a null tag
                                                          // throws NullPointerException in the String switch.
                                                          // Unknown tags do nothing.
                                                          String action = (String) v.getTag();
                                                          switch (action) {
                                                              case "fb Comment":
                                                                  // Uses the native share dialog when the Facebook app
                                                                  // can show it. uiHelper tracks the pending call, so
                                                                  // its result comes back through the final branch of
                                                                  // onActivityResult.
                                                                  if (FacebookDialog.canPresentShareDialog(
                                                                          Spactron.getContext(),
                                                                          FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
                                                                      FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
                                                                              mActivity).build();
                                                                      uiHelper.trackPendingDialogCall(shareDialog.present());
                                                                  } else if (Session.getActiveSession() != null
                                                                          && Session.getActiveSession().isOpened())
                                                                      publishFeedDialog();
                                                                  else {
                                                                      // No open session: the flag is set and a login is
                                                                      // started. The callback field shows the feed dialog
                                                                      // once the session opens.
                                                                      isFbShare = true;
                                                                      Session.openActiveSession(mActivity, true, callback);
                                                                  }
                                                              break;
                                                              case "email":
                                                                  sendEmailToSupport();
                                                              break;
                                                              case "chat":
                                                                  showChatActivity();
                                                              break;
                                                              case "youtube":
                                                                  watchYoutubeVideo();
                                                              break;
                                                              default:
                                                              break;
                                                          }
                                                      }
                                                  };
    
    private void publishFeedDialog() {
        // Cleared first so later session state changes don't show the dialog again.
        isFbShare = false;
        WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(getActivity(), Session.getActiveSession(), null)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
        
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                // No error and a post id means posted. No error without a post id, or a
                // cancellation exception, means cancelled. Any other error is reported as failed.
                if (error == null) {
                    String postId = values.getString("post_id");
                    if (postId != null)
                        Toast.makeText(getActivity(), "Posted story, id: " + postId, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getActivity().getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT)
                                .show();
                } else if (error instanceof FacebookOperationCanceledException)
                    Toast.makeText(getActivity().getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT)
                            .show();
                else
                    Toast.makeText(getActivity().getApplicationContext(), "Error posting story", Toast.LENGTH_SHORT)
                            .show();
            }
        }).build();
        feedDialog.show();
    }
    
    protected void sendEmailToSupport() {
        String[] recipients = { "apps@vendor.example" };
        String[] cc = { "support@vendor.example" };
        // setType clears the mailto data given to the constructor, so the chooser lists apps that
        // accept message/rfc822. The subject carries the account name.
        Intent email = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, recipients);
        email.putExtra(Intent.EXTRA_SUBJECT, "Sent from: " + UserProfile.getInstance().userName);
        email.putExtra(Intent.EXTRA_CC, cc);
        try {
            // Without any matching app the chooser cannot start, and the exception becomes a
            // complaint dialog.
            startActivity(Intent.createChooser(email, "Complete action with"));
        } catch (ActivityNotFoundException ex) {
            Notifier.getInstance().complain("No application found to send email!");
        }
    }
    
    private void watchYoutubeVideo() {
        Uri uri = Uri.parse("http://www.youtube.com/watch?v=ADqfg1coDiM");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The package manager is asked first, so a device without a browser or video app gets a
        // toast instead of an ActivityNotFoundException.
        List<ResolveInfo> ris = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        if (ris.size() > 0)
            getActivity().startActivity(intent);
        else
            Toast.makeText(getActivity(), "No Application found to watch youtube video", Toast.LENGTH_LONG).show();
    }
    
    /*-
     * ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
     *                                                 Social Networking
     * ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
     */ 
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passed on last so the helper can release its session tracking.
        uiHelper.onDestroy();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful payment confirms the number. A failed one clears isConfirmed. Either way
        // the control is set to checked. It is still checked from the tap that asked for payment,
        // so no change listener runs: onToggleClicked(true) applies the confirmed number or asks
        // again for a confirmation.
        if (requestCode == REQUEST_PAYMENT_CALLERID) {
            // RESULT_OK (-1) stores the number as confirmed. RESULT_CANCELED (0) or any other code
            // stores it as unconfirmed.
            mUserProfile.phoneNumberIdentity.isConfirmed = resultCode == Activity.RESULT_OK;
            mUserProfile.saveProfile();
            if (Utils.hasICS() && getView() != null)
                ((Switch) getView().findViewById(R.id.activate_identity_switch)).setChecked(true);
            else if (getView() != null)
                ((ToggleButton) getView().findViewById(R.id.togglebutton)).setChecked(true);
            // Called directly because setChecked(true) on a control that is already checked does
            // not fire the listener.
            onToggleClicked(true);
        } else if (requestCode == REQUEST_PAYMENT_PRIVATE_ID) {
            // The control is still unchecked from the tap that asked for payment, and a change
            // listener would ask for payment again: a successful purchase applies the private
            // identity here. After a failed or cancelled payment the control shows the stored
            // state again.
            if (Activity.RESULT_OK == resultCode)
                togglePhoneNumberAsIdentity(false);
            else
                revertCallerIdentitySwitch();
        } else {
            // Any other request code is passed to the Facebook helper, which matches it to the
            // native share dialog tracked in shareActionListener.
            uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            
                @Override
                public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                    Log.e("Activity", String.format("Error: %s", error.toString()));
                }
                
                @Override
                public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                    Log.i("Activity", "Success!");
                    // The native dialog reports whether it finished. If it did not, the share
                    // counts as cancelled.
                    boolean didCancel = !FacebookDialog.getNativeDialogDidComplete(data);
                    if (didCancel)
                        Toast.makeText(mActivity, "Share has been cancelled", Toast.LENGTH_LONG).show();
                    else {
                        String completionGesture = FacebookDialog.getNativeDialogCompletionGesture(data);
                        // A finished dialog whose completion gesture is "cancel" or missing shows
                        // no toast. Only other gestures count as posted.
                        if (completionGesture != null && !completionGesture.equals("cancel"))
                            Toast.makeText(mActivity, "Share has been posted", Toast.LENGTH_LONG).show();
                    }
                    @SuppressWarnings("unused")
                    String postId = FacebookDialog.getNativeDialogPostId(data);
                }
            });
        }
    }
}

/*
 * Creates a device account when the button is tapped, storing the result in the shared
 * UserProfile. onClick makes sure an app key exists, sends the device name and key to the sign-up
 * URL through the app's Volley queue, and keeps the button disabled and the wait screen up until
 * an answer arrives. On success it saves the response, copies the SIP credentials into the XMPP
 * fields and calls the host StartUpActivity's registerToSip. A response that saveProfile rejects,
 * or a network error, goes to failed.
 */
package com.dalratro.call.thailand.ui.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.Spactron;
import com.dalratro.call.thailand.models.UserProfile;
import com.dalratro.call.thailand.ui.activities.StartUpActivity;
import com.dalratro.call.thailand.util.Notifier;
import com.dalratro.call.thailand.util.Utils;

import java.util.UUID;

/**
 * Signs this device up as a new account with the backend, then hands on to SIP registration.
 */
public class SignUpFragment extends Fragment implements View.OnClickListener {

    /**
     * Used as the tag of the sign-up request in the shared request queue.
     */
    public static final String TAG = SignUpFragment.class.getSimpleName();

    /**
     * Kept as a field so failed can enable the button again after an error.
     */
    private Button mSignUpButton;

    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        ((TextView) view.findViewById(R.id.sign_up_device_name)).setText(Utils.Device.getDeviceName());
        mSignUpButton = (Button) view.findViewById(R.id.sign_up_button);
        mSignUpButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        final UserProfile profile = UserProfile.getInstance();
        // A key that already exists is reused, so a second attempt sends the same key; a new UUID
        // is made only when none is set.
        if (Utils.isNullOrEmpty(profile.appKey)) {
            profile.appKey = UUID.randomUUID().toString();
        }
        profile.deviceName = Utils.Device.getDeviceName();
        // The device name is encoded because it can contain spaces, so "Samsung GT-I9300" is sent
        // as "Samsung%20GT-I9300". The UUID key has only hex digits and dashes and is passed as
        // is.
        String url = getString(R.string.sign_up_url, Uri.encode(profile.deviceName), profile.appKey);
        // Keeps a second tap from sending a second request while one is pending.
        mSignUpButton.setEnabled(false);
        Notifier.getInstance().setWaitScreen(true);
        // With only a URL and listeners, Volley makes a GET request and delivers the answer on the
        // main thread.
        Spactron.getInstance().addToRequestQueue(new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The wait screen is removed first on both paths, so a failure still leaves the
                // screen usable.
                Notifier.getInstance().setWaitScreen(false);
                try {
                    // The flag is set before parsing, so it is part of the profile that
                    // saveProfile(String) stores; the method rejects a bad response with
                    // IllegalArgumentException, whose message is shown.
                    profile.isDeviceAccount = true;
                    profile.saveProfile(response.trim());
                } catch (IllegalArgumentException e) {
                    failed(e.getMessage());
                    return;
                }
                // The chat account is made beside the SIP one, with the same credentials.
                profile.XMPPUserName = profile.userName;
                profile.XMPPPassword = profile.password;
                // Saves a second time so the copied XMPP fields are stored as well.
                profile.saveProfile();
                ((StartUpActivity) getActivity()).registerToSip();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Notifier.getInstance().setWaitScreen(false);
                // Any network failure shows the same connection message; the Volley error's
                // details are not shown.
                failed(getString(R.string.failed_to_connect));
            }
        }), TAG);
    }

    private void failed(String message) {
        mSignUpButton.setEnabled(true);
        Notifier.getInstance().complain(message);
    }
}

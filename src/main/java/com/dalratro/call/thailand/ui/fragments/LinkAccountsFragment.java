/*
 * Links a Facebook account. When the view is created, it opens an active Facebook session with the
 * login UI allowed, and once the session is open it asks for the signed-in user. That user's id
 * and email property are stored in UserProfile and saved, and the email is shown in the text view.
 */
package com.dalratro.call.thailand.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.models.UserProfile;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

/**
 * Link Facebook/device: opens a Facebook session and records the person signed in to it in the
 * profile's Facebook fields.
 */
public class LinkAccountsFragment extends Fragment {

    private TextView mTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTextView = new TextView(getActivity());
        mTextView.setPadding(30, 30, 30, 30);
        mTextView.setTextSize(20);
        Session.openActiveSession(getActivity(), true, new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // The status callback can also report states that are not open; only an opened
                // session sends the request for the signed-in user.
                if (state.isOpened())
                    Request.newMeRequest(session, new Request.GraphUserCallback() {

                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            // A failed request brings no user.
                            if (user == null)
                                return;
                            UserProfile profile = UserProfile.getInstance();
                            profile.fbUserId = user.getId();
                            profile.fbUserEmail = (String) user.getProperty("email");
                            profile.saveProfile();
                            // linked_to_facebook takes the stored email as its format argument.
                            mTextView.setText(getString(R.string.linked_to_facebook, profile.fbUserEmail));
                        }
                    }).executeAsync();
            }
        });
        return mTextView;
    }
}

/*
 * Shows the splash layout; the fragment has no state or logic and only inflates the view.
 */
package com.dalratro.call.thailand.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalratro.call.thailand.R;

/**
 * The splash: the application's name and logo, shown while the app starts.
 */
public class SplashFragment extends Fragment {

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }
}

/*
 * Shows the application name and its version, read from the package manager, in a padded text view
 * built in code.
 */
package com.dalratro.call.thailand.ui.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalratro.call.thailand.R;

/**
 * About: the application's name and version.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        view.setPadding(30, 30, 30, 30);
        view.setTextSize(20);
        try {
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            // about_text takes the name and versionName as its two format arguments; if the lookup
            // fails, the view stays empty.
            view.setText(getString(R.string.about_text, getString(R.string.app_name), version));
        } catch (PackageManager.NameNotFoundException e) {
            // The application's own package is always installed.
        }
        return view;
    }
}

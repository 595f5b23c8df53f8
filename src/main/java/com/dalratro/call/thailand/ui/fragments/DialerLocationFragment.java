/*
 * Lets the user pick a dialer country. A spinner built in code is filled once CountryListFactory
 * reports the list through its callback, and the profile's saved country is preselected. Each
 * later pick writes the country's ISO code, name and dial code to UserProfile and saves it.
 */
package com.dalratro.call.thailand.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.dalratro.call.thailand.models.Country;
import com.dalratro.call.thailand.models.CountryListFactory;
import com.dalratro.call.thailand.models.UserProfile;
import com.dalratro.call.thailand.ui.adapters.SpinnerCountryAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialer location: the chosen country's ISO code, name and dial code are saved in the profile, and
 * the dialer formats numbers for that country.
 */
public class DialerLocationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Spinner spinner = new Spinner(getActivity());
        spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Starts empty; countries are added only when the list arrives in the callback.
        final SpinnerCountryAdapter adapter = new SpinnerCountryAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, new ArrayList<Country>());
        final UserProfile profile = UserProfile.getInstance();
        // The callback fills the adapter and only then attaches it, so until message 0 is handled
        // the returned spinner has no adapter.
        CountryListFactory.getInstance().initialize(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                // 0: country list loaded; the profile's country is selected first.
                if (message.what == 0) {
                    @SuppressWarnings("unchecked")
                    List<Country> countries = (List<Country>) message.obj;
                    adapter.addAll(countries);
                    spinner.setAdapter(adapter);
                    // A Country built from the profile's name and ISO code is the key for
                    // getPosition, which finds the matching entry through the adapter's equality
                    // check.
                    Country country = new Country(profile.originatingCountryName);
                    country.isoCode = profile.originatingCountryIso;
                    // The selection is set before the listener is attached, and mShown also skips
                    // the listener's first call.
                    spinner.setSelection(adapter.getPosition(country));
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        // The spinner's first layout reports the selection shown on opening; only
                        // a later one is a country the person picks.
                        boolean mShown;

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (!mShown) {
                                mShown = true;
                                return;
                            }
                            Country selected = adapter.getItem(position);
                            // All three profile fields change together before saving, so the name,
                            // ISO code and dial code stay matched.
                            profile.originatingCountryIso = selected.isoCode;
                            profile.originatingCountryName = selected.name;
                            profile.originatingCountryCode = selected.code;
                            profile.saveProfile();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
                // Every message is reported as handled, including ones other than 0.
                return true;
            }
        }, false, true);
        return spinner;
    }
}

/*
 * Shows a list of countries under a fixed, non-selectable header, lets the user narrow it with a
 * search view in the options menu, and opens a dialog of call rates when a country is tapped. The
 * country list arrives asynchronously from CountryListFactory as a Handler message whose what is 0
 * and whose obj is the list; until then an empty list is shown. mCountries holds the full list and
 * mSearchTerm the current filter; every change of either ends in setListAdapter, which rebuilds
 * the adapter. onAttach must run before onViewCreated and onItemClick, since both build views and
 * dialogs from mActivity.
 */
package com.dalratro.call.thailand.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.models.CallRate;
import com.dalratro.call.thailand.models.Country;
import com.dalratro.call.thailand.models.CountryListFactory;
import com.dalratro.call.thailand.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class CallRatesFragment extends ListFragment implements AdapterView.OnItemClickListener {

    /**
     * Set in onAttach and used as the Context for the header view and the rate dialog.
     */
    private Activity mActivity;

    /**
     * Full, unfiltered list; search results are always derived from it, and it is replaced
     * wholesale when loading finishes.
     */
    private List<Country> mCountries;

    public static CallRatesFragment newInstance() {
        return new CallRatesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty so the first setListAdapter in onViewCreated has a non-null list to show
        // before the data arrives.
        mCountries = new ArrayList<Country>();
        // Without this, onCreateOptionsMenu is never called and no search item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_callrate_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rows are resolved through their view tag rather than their position, because the header
        // shifts every adapter position by one.
        getListView().setOnItemClickListener(this);
        TextView tv = new TextView(mActivity);
        tv.setText(R.string.check_rate_description);
        tv.setPadding(30, 30, 30, 30);
        tv.setTextSize(20);
        // The header is added before the first setListAdapter call, which older platforms require;
        // passing false makes it non-selectable.
        getListView().addHeaderView(tv, null, false);
        setListAdapter(mCountries);
        // The callback may fire after the user has left, so it checks the host activity before
        // touching views.
        CountryListFactory.getInstance().initialize(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        if (msg.obj instanceof List
                                && getActivity() != null && !getActivity().isFinishing()) {
                            // The list is shown unfiltered; mSearchTerm is not reapplied here.
                            mCountries = (List<Country>) msg.obj;
                            setListAdapter(mCountries);
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets the Handler also run its own handleMessage.
                return false;
            }
        }, true, true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_call_rates, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // The search view uses the host activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Collapsing the search item restores the full list, as handled in
        // getOnSearchExpandListener.
        MenuItemCompat.setOnActionExpandListener(searchItem, getOnSearchExpandListener());
        searchView.setOnQueryTextListener(mOnQueryTextListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Rebuilds the adapter on every call, so the list shown is always exactly the given list.
     * Passing mCountries itself shows the whole list without copying it.
     */
    private void setListAdapter(List<Country> list) {
        // Resource id 0 is passed because getView is overridden and inflates its own layout, so
        // the ArrayAdapter never uses that id.
        ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(getActivity(), 0, list) {

            private class Holder {
                ImageView icon;
                TextView text1;
                TextView text2;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                Holder holder;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.contact_list_item, null);
                    holder = new Holder();
                } else {
                    // The ids key_pad_0 and key_pad_1 serve only as tag keys: key_pad_1 holds the
                    // Holder and key_pad_0 holds the Country.
                    holder = (Holder) view.getTag(R.id.key_pad_1);
                }
                holder.icon = (ImageView) view.findViewById(android.R.id.icon);
                holder.text1 = (TextView) view.findViewById(android.R.id.text1);
                holder.text2 = (TextView) view.findViewById(android.R.id.text2);
                Country c = getItem(position);
                holder.icon.setImageResource(c.getFlagResId());
                holder.text1.setText(c.name);
                holder.text2.setVisibility(View.GONE);
                // onItemClick reads this tag to find which country was tapped.
                view.setTag(R.id.key_pad_0, c);
                view.setTag(R.id.key_pad_1, holder);
                return view;
            }
        };
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    private MenuItemCompat.OnActionExpandListener getOnSearchExpandListener() {
        return new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the term means the next non-empty query is always seen as a change.
                mSearchTerm = null;
                setListAdapter(mCountries);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        };
    }

    private final SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // An empty string and null are treated as the same "no filter".
            String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
            // Don't do anything if the filter is empty
            if (mSearchTerm == null && newFilter == null) {
                return true;
            }
            // Don't do anything if the new filter is the same as the current filter
            if (mSearchTerm != null && mSearchTerm.equals(newFilter)) {
                return true;
            }
            // Updates current filter to new filter
            mSearchTerm = newFilter;
            // For example, typing "t" then "th" filters twice, while clearing the box sets the
            // term to null, and the search returns mCountries itself.
            List<Country> countries = searchForCountriesWith(mSearchTerm);
            setListAdapter(countries);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning true marks the submit as handled, so the SearchView performs no default
            // search action.
            return true;
        }
    };

    /**
     * Case-insensitive substring match on alias, ISO code or dialling code, using the default
     * locale. For example, "th" matches any country whose alias, ISO code or code contains "th". A
     * null or empty term returns mCountries itself, not a copy.
     */
    private List<Country> searchForCountriesWith(String searchTerm) {
        List<Country> items;
        if (Utils.isNullOrEmpty(searchTerm)) {
            items = mCountries;
        } else {
            // Lowercases with the default locale, matching the per-field toLowerCase calls below.
            String term = searchTerm.toLowerCase();
            items = new ArrayList<Country>();
            for (Country c : mCountries) {
                if (c.alias.toLowerCase().contains(term)
                        || c.isoCode.toLowerCase().contains(term)
                        || c.code.toLowerCase().contains(term)) {
                    items.add(c);
                }
            }
        }
        return items;
    }

    /**
     * A null value means no filter is active; it is only ever null or non-empty.
     */
    private String mSearchTerm;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Views without a Country tag yield null and are ignored.
        Country c = (Country) view.getTag(R.id.key_pad_0);
        if (c != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(c.name);
            builder.setIcon(c.getFlagResId());
            builder.setAdapter(new ArrayAdapter<CallRate>(mActivity, 0, c.getCallRates()) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    CallRate rate = getItem(position);
                    TextView rateView = new TextView(getContext());
                    // 10dp is converted to pixels; at a density of 2.0 this gives 20px.
                    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                    rateView.setPadding(padding, padding, padding, padding);
                    rateView.setGravity(Gravity.CENTER_VERTICAL);
                    // Rates above 0.99 show in dollars, for example 1.5 gives "1.50 $ / min".
                    // Lower positive rates show in cents, so 0.99 gives "99.00 ¢ / min". Zero or
                    // less shows "Free".
                    rateView.setText(rate.getRate() > 0.99 ? String.format("%.2f $ / min", rate.getRate()) : rate.getRate() > 0.0 ? String.format("%.2f \u00a2 / min", rate.getRate() * 100) : "Free");
                    // Fixed-line rates get the call icon; the others get the mobile icon.
                    rateView.setCompoundDrawablesWithIntrinsicBounds(rate.isForFixed()? R.drawable.call: R.drawable.mobile, 0, 0, 0);
                    // This padding is in raw pixels, unlike the dp padding above.
                    rateView.setCompoundDrawablePadding(10);
                    return rateView;
                }
            }, null);
            builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // A cancelable dialog can also be dismissed with back or an outside touch, not only
            // with the Cancel button.
            builder.setCancelable(true);
            builder.create().show();
        }
    }
}

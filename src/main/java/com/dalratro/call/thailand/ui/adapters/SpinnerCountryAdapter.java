/*
 * Shows countries with their flag and name, both in the spinner's closed view and in its drop-down
 * list. When filled through addAll, it skips countries that have no code. The listener from
 * getOnItemSelectedListener copies the chosen country's code into a given TextView.
 */
package com.dalratro.call.thailand.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.models.Country;
import com.dalratro.call.thailand.util.Utils;

import java.util.Collection;
import java.util.List;

public class SpinnerCountryAdapter extends ArrayAdapter<Country> {

    public SpinnerCountryAdapter(Context context, int resource, List<Country> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view brings its holder in its tag, while a new view gets a new holder. Either
        // way, the child views are looked up again on every call.
        Holder holder = new Holder();
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.contact_list_item, null);
        } else {
            holder = (Holder) convertView.getTag();
        }
        Country c = getItem(position);
        holder.flag = (ImageView) convertView.findViewById(android.R.id.icon);
        holder.name = (TextView) convertView.findViewById(android.R.id.text1);
        // The row layout is shared with the contact list, and its second icon is hidden here.
        holder.hidden = convertView.findViewById(android.R.id.icon2);
        holder.hidden.setVisibility(View.GONE);
        holder.name.setText(c.name);
        holder.flag.setImageResource(c.getFlagResId());
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        // The drop-down list uses the same row as the closed spinner.
        return getView(position, convertView, parent);
    }

    /**
     * Both addAll overloads replace rather than append: the list is cleared first, and countries
     * whose code is null or empty are dropped.
     */
    @Override
    public void addAll(Collection<? extends Country> collection) {
        clear();
        for (Country c : collection) {
            if (!Utils.isNullOrEmpty(c.code))
                add(c);
        }
    }

    @Override
    public void addAll(Country... items) {
        clear();
        for (Country c : items) {
            if (!Utils.isNullOrEmpty(c.code))
                add(c);
        }
    }

    private class Holder {
        ImageView flag;
        TextView name;
        View hidden;
    }


    /**
     * Each selection writes the item's code into codeView, and clearing the selection leaves
     * codeView as it was.
     */
    public AdapterView.OnItemSelectedListener getOnItemSelectedListener(final TextView codeView) {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Country item = getItem(position);
                codeView.setText(item.code);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }
}

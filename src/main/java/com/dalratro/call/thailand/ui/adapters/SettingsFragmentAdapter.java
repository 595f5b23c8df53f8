/*
 * Backs a settings list with SettingsItem entries, each drawn as a single text row with its icon
 * on the left, a tinted overflow icon on the right, and its own click action. add and remove
 * update two lists: the ArrayAdapter's own list, which drives its count and change notifications,
 * and a second list that getItem and getPosition read. The two lists stay in step only when
 * changed through these methods.
 */
package com.dalratro.call.thailand.ui.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.models.SettingsItem;

import java.util.ArrayList;

public class SettingsFragmentAdapter extends ArrayAdapter<SettingsItem> {

    ArrayList<SettingsItem> items = new ArrayList<SettingsItem>();

    public SettingsFragmentAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public SettingsItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getPosition(SettingsItem item) {
        return items.indexOf(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SettingsItem item = getItem(position);
        // A fresh row is inflated on every call, and convertView is not reused.
        convertView = View.inflate(getContext(), android.R.layout.simple_list_item_1, null);
        // Converts 15 dp to pixels, for example 30 px at density 2.0. The value is used for the
        // left, top and bottom padding and for the gap between the text and the icons.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getContext().getResources().getDisplayMetrics());
        convertView.setPadding(padding, padding, 0, padding);

        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
        tv.setText(getContext().getString(item.Title));

        Drawable leftDrawable = getContext().getResources().getDrawable(item.Icon);
        // mutate gives this drawable its own state, so the color filter does not tint other users
        // of the same resource.
        Drawable rightDrawable = getContext().getResources().getDrawable(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha).mutate();
        rightDrawable.setColorFilter(getContext().getResources().getColor(R.color.theme_color), PorterDuff.Mode.MULTIPLY);

        tv.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, rightDrawable, null);
        tv.setCompoundDrawablePadding(padding);

        // The view takes the item's Id and its Action as click listener, so one handler can tell
        // rows apart by view id.
        convertView.setId(item.Id);
        convertView.setOnClickListener(item.Action);

        return convertView;
    }

    @Override
    public void add(SettingsItem object) {
        super.add(object);
        items.add(object);
    }

    @Override
    public void remove(SettingsItem object) {
        super.remove(object);
        items.remove(object);
    }
}

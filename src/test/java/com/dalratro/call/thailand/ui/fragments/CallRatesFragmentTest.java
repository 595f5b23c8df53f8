/*
 * Tests of the rates screen that DetailsActivity opens for its rates action. They cover the
 * country list below its header, the rates dialog for one country, and the action-bar search by
 * dial code or ISO code. countries() reads the row text through the list adapter, and find walks
 * the view tree to reach the SearchView. The last test calls CountryListFactory directly to check
 * that a forced refetch still reports rates keyed by country name.
 */
package com.dalratro.call.thailand.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalratro.call.thailand.AppTestCase;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.models.Country;
import com.dalratro.call.thailand.models.CountryListFactory;
import com.dalratro.call.thailand.ui.activities.DetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CallRatesFragmentTest extends AppTestCase {

    private DetailsActivity mActivity;

    private ListView list() {
        return (ListView) mActivity.findViewById(android.R.id.list);
    }

    /** The country names the list shows, below its header. */
    private List<String> countries() {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list().getAdapter();
        // Index 0 is the header row, so reading starts at 1; a list holding only the header gives
        // an empty result.
        for (int i = 1; i < adapter.getCount(); i++)
            names.add(((TextView) adapter.getView(i, null, list()).findViewById(android.R.id.text1)).getText().toString());
        return names;
    }

    /**
     * Depth-first in child order: returns root itself if it matches, otherwise the first match
     * found among its descendants, or null when the subtree has none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void listsTheCountriesWithTheirRatesAndSearchNarrowsThem() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .setAction("DetailsActivity.rates_action");
        mActivity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // The rates load asynchronously; a count above 1 means at least one country row has
        // appeared beside the header.
        idleUntil(() -> list().getAdapter().getCount() > 1);
        assertEquals(List.of("France", "Lebanon", "Thailand", "United Kingdom", "United States"), countries());

        // Thailand's rates, mobile and fixed.
        list().performItemClick(list().getAdapter().getView(3, null, list()), 3, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thailand", shadowOf(dialog).getTitle().toString());
        ListAdapter rates = dialog.getListView().getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rates.getCount(); i++)
            shown.add(((TextView) rates.getView(i, null, dialog.getListView())).getText().toString());
        // Two rate rows, each formatted to two decimals with the cent sign per minute.
        assertEquals(List.of("6.00 \u00a2 / min", "4.00 \u00a2 / min"), shown);
        dialog.dismiss();

        // The action bar's search, by dial code, then by ISO code.
        mActivity.findViewById(R.id.menu_search).performClick();
        // The search is looked up from the decor view because the SearchView sits in the action
        // bar, outside the list's own layout.
        SearchView search = find(mActivity.getWindow().getDecorView(), SearchView.class);
        // "44" leaves only the country with that dial code, and "us" leaves only the one with that
        // ISO code.
        search.setQuery("44", false);
        assertEquals(List.of("United Kingdom"), countries());
        search.setQuery("us", false);
        assertEquals(List.of("United States"), countries());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRefetchStillGivesTheRatesByCountryName() {
        // The call screen looks countries up by name; the rates screen refetches the rates.
        List<Map<String, Country>> replies = new ArrayList<>();
        // Each reply posts a map from country name to Country in msg.obj, and the callback
        // collects them in order.
        Handler.Callback byName = msg -> replies.add((Map<String, Country>) msg.obj);
        CountryListFactory.getInstance().initialize(byName, false, false);
        // The first, plain initialize delivers exactly one reply.
        idleUntil(() -> replies.size() == 1);
        // Passing true forces a refetch. The total rises from 1 to 3, so this call replies twice,
        // and the last map must still give Thailand both of its rates.
        CountryListFactory.getInstance().initialize(byName, true, false);
        idleUntil(() -> replies.size() == 3);
        assertEquals(2, replies.get(2).get("Thailand").getCallRates().size());
    }
}

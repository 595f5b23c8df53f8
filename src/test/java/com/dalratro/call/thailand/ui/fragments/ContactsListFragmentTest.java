/*
 * Tests of MainActivity's Contacts tab. They cover the list of people, a search that highlights
 * the matched text, opening a contact's details, a search with no match, and the section index
 * behind fast scroll. Setup signs up, builds the main screen, shows tab 3 and keeps its ListView.
 * names() reads only the rows laid out as children, so the h640dp screen height sets how many rows
 * it can see. search expands the toolbar's search item and sets the query without submitting it.
 */
package com.dalratro.call.thailand.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.MatrixCursor;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.dalratro.call.thailand.AppTestCase;
import com.dalratro.call.thailand.R;
import com.dalratro.call.thailand.interfaces.IContactsQuery;
import com.dalratro.call.thailand.ui.activities.DetailsActivity;
import com.dalratro.call.thailand.ui.activities.MainActivity;
import com.dalratro.call.thailand.ui.adapters.ContactListFragmentAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Config(qualifiers = "h640dp")
public class ContactsListFragmentTest extends AppTestCase {

    private MainActivity mActivity;
    private ListView mList;

    @Before
    public void openContactsTab() {
        signUp();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) mActivity.findViewById(R.id.pager);
        pager.setCurrentItem(3);
        mList = ((ContactsListFragment) ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter())
                .getItem(3)).getListView();
    }

    @Test
    public void listsPeopleWithNumbersSearchesAndOpensDetails() {
        // Waits until all four contacts have been laid out as rows.
        idleUntil(() -> names().size() == 4);
        assertEquals(List.of("Anna Baker", "Brian Carter", "Chloe Davis", "Emma Foster"), names());

        search("da");
        idleUntil(() -> names().size() == 1);
        TextView name = row(0);
        assertEquals("Chloe Davis", name.getText().toString());
        // Characters 6 to 8 of "Chloe Davis" are "Da", the match for "da", and exactly one
        // appearance span covers them.
        assertEquals(1, ((Spanned) name.getText()).getSpans(6, 8, TextAppearanceSpan.class).length);

        mList.performItemClick(mList.getChildAt(0), 0, 0);
        // peek leaves the intent in the queue, so the get call below can still read its request
        // code.
        Intent details = shadowOf(mActivity).peekNextStartedActivityForResult().intent;
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("DetailsActivity.contact_details_action", details.getAction());
        assertEquals(3L, details.getLongExtra(ContactsListFragment.CONTACT_ID, 0));
        assertEquals("chloe-k", details.getStringExtra(ContactsListFragment.CONTACT_LOOKUP_KEY));
        assertEquals(1987, shadowOf(mActivity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void searchWithoutMatchShowsAnEmptyList() {
        idleUntil(() -> names().size() == 4);
        search("zz");
        // Waits on the adapter's count, because an empty list has no children whose change could
        // be observed.
        idleUntil(() -> mList.getAdapter().getCount() == 0);
        assertTrue(names().isEmpty());
    }

    private void search(String text) {
        Toolbar toolbar = (Toolbar) mActivity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        android.view.MenuItem item = toolbar.getMenu().findItem(R.id.menu_search);
        // The SearchView exists only once the action view is expanded. With submit false, setQuery
        // filters the list as typing would.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
    }

    private TextView row(int i) {
        return (TextView) mList.getChildAt(i).findViewById(android.R.id.text1);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < mList.getChildCount(); i++) {
            names.add(row(i).getText().toString());
        }
        return names;
    }

    @Test
    public void fastScrollShowsTheLetterOfEachRow() {
        idleUntil(() -> names().size() == 4);
        String[] people = {"Anna", "Anton", "Arthur", "Bob", "Brian", "Bruno", "Carl", "Chloe"};
        MatrixCursor cursor = new MatrixCursor(IContactsQuery.PROJECTION);
        for (int i = 0; i < people.length; i++) {
            // Each row gives an id from 1, a key, the name, a null and the name again, in the
            // column order of IContactsQuery.PROJECTION.
            cursor.addRow(new Object[]{i + 1, "k" + i, people[i], null, people[i]});
        }
        ContactListFragmentAdapter adapter = (ContactListFragmentAdapter) mList.getAdapter();
        // Replaces the loaded contacts with these eight names, so the sections come from them
        // alone.
        adapter.swapCursor(cursor);
        int[] sections = new int[people.length];
        for (int i = 0; i < people.length; i++) {
            sections[i] = adapter.getSectionForPosition(i);
        }
        // Names starting with A fall in section 1, B in 2 and C in 3: three each for A and B, two
        // for C.
        assertEquals("[1, 1, 1, 2, 2, 2, 3, 3]", Arrays.toString(sections));
    }
}

/*
 * Tests the contact pickers that fill the number on the offers screens, and the contact-us
 * screen's title and chat buttons. contacts() puts five entries, in several number formats, into
 * FakeContacts.ROWS. Each picker lists only the entries whose number fits its screen, and it hands
 * back the number without prefix or separators. The unreadable-contacts test swaps in Unreadable
 * through Robolectric.setupContentProvider and expects an empty list.
 */
package com.fenrirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The contact pickers of the offers screens, and the contact-us screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first test needs the 73 picker not loaded yet
public class OffersPickersTest extends ServerTest {

    /** Contacts that can't be read, as without the READ_CONTACTS permission. */
    public static class Unreadable extends FakeContacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Throws the way the platform does when contacts can't be read, so the picker's
            // failure path runs.
            throw new SecurityException("Permission Denial: reading contacts");
        }
    }

    static void contacts() {
        // The 77 picker lists the first and fourth entries, and hands back "+967 779-100-001" as
        // 779100001. The 73 and 71 pickers each list one entry, and "Short" appears in none of the
        // pickers.
        FakeContacts.ROWS.addAll(Arrays.asList(new String[]{"Salem Naji", "+967 779-100-001"},
                new String[]{"Fares Hadi", "739100001"}, new String[]{"Rana Yahya", "719100001"},
                new String[]{"Rami Saleh", "00967 779 100 002"}, new String[]{"Short", "7791"}));
    }

    /** Opens the screen's picker and returns it with its list loaded. */
    static <T extends Activity> T picker(Activity screen, Class<T> type) {
        screen.findViewById(R.id.btn_load_contacts).performClick();
        T p = Robolectric.buildActivity(type, started(type)).setup().get();
        waitFor(() -> true);
        return p;
    }

    /** The names listed, of the contacts above (the app keeps a contact of its own too). */
    static List<String> names(Activity picker) {
        ListView l = picker.findViewById(R.id.listView);
        List<String> out = new ArrayList<>();
        // When nothing was loaded the adapter is null, and the loop returns no names.
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
            out.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.txt_name)).getText().toString());
        // Only names from contacts() survive, in list order.
        out.retainAll(Arrays.asList("Salem Naji", "Fares Hadi", "Rana Yahya", "Rami Saleh", "Short"));
        return out;
    }

    static void choose(Activity picker, int position) {
        ((ListView) picker.findViewById(R.id.listView)).performItemClick(null, position, position);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aPickerThatCannotReadContactsOpensEmpty() {
        OffersMTNActivity m = OffersYMBTest.open(OffersYMBTest.hub(), R.id.btn_offers_mtn, OffersMTNActivity.class);
        // Unreadable is installed after the screen opens, so the picker's query throws.
        Robolectric.setupContentProvider(Unreadable.class, ContactsContract.AUTHORITY);
        SearchMTNActivity p = picker(m, SearchMTNActivity.class);
        // The failed read leaves an empty list instead of a crash.
        assertEquals(Arrays.asList(), names(p));
    }

    @Test
    public void the77PickerListsSearchesAndHandsBackTheNumber() {
        contacts();
        OffersYMBActivity y = OffersYMBTest.open(OffersYMBTest.hub(), R.id.btn_offers_ymb, OffersYMBActivity.class);
        SearchActivity p = picker(y, SearchActivity.class);
        assertEquals(Arrays.asList("Salem Naji", "Rami Saleh"), names(p));

        // The search box of the action bar (its menu comes with the next frame).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Toolbar bar = p.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
        ((SearchView) bar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("naj", false);
        assertEquals(Arrays.asList("Salem Naji"), names(p));
        choose(p, 0);
        // The number comes back with the +967 prefix and the dashes removed, and the name fills
        // the subscriber field; the offers of 779100001, including 101, then load.
        assertEquals("779100001", ((EditText) y.findViewById(R.id.txt_phoneno)).getText().toString());
        assertEquals("Salem Naji", ((TextView) y.findViewById(R.id.txt_subscriber_name)).getText().toString());
        waitFor(() -> OffersYMBTest.table(y).contains("101"));
    }

    @Test
    public void the73And71PickersHandBackTheirNumbers() {
        contacts();
        OfferActivity hub = OffersYMBTest.hub();
        OffersMTNActivity m = OffersYMBTest.open(hub, R.id.btn_offers_mtn, OffersMTNActivity.class);
        SearchMTNActivity pm = picker(m, SearchMTNActivity.class);
        // The 73 picker lists only the 73 contact, and below the 71 picker lists only the 71 one.
        assertEquals(Arrays.asList("Fares Hadi"), names(pm));
        choose(pm, 0);
        assertEquals("739100001", ((EditText) m.findViewById(R.id.txt_phoneno)).getText().toString());

        OffersSBFActivity s = OffersYMBTest.open(hub, R.id.btn_offers_sbf, OffersSBFActivity.class);
        SearchSBFActivity ps = picker(s, SearchSBFActivity.class);
        assertEquals(Arrays.asList("Rana Yahya"), names(ps));
        choose(ps, 0);
        assertEquals("719100001", ((EditText) s.findViewById(R.id.txt_phoneno)).getText().toString());
    }

    @Test
    public void contactUsShowsItsTitleAndOpensTheChats() {
        Activity register = Robolectric.buildActivity(RegisterActivity.class, launch()).setup().get();
        register.findViewById(R.id.btn_for_contact).performClick();
        ContactActivity c = Robolectric.buildActivity(ContactActivity.class, started(ContactActivity.class)).setup().get();
        assertEquals(((TextView) register.findViewById(R.id.btn_for_contact)).getText().toString(),
                ((TextView) c.findViewById(R.id.title_text)).getText().toString());
        // Clears the started intents, so the next read is the chat button's intent and not the
        // contact screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        c.findViewById(R.id.btn_whats).performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The first chat button opens its link through a view intent.
        assertEquals(Intent.ACTION_VIEW + " https://wa.me/15550100000", chat.getAction() + " " + chat.getDataString());
        c.findViewById(R.id.btn_tgm).performClick();
        assertEquals("https://t.me/example_support", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // The action bar's home button finishes the screen.
        c.findViewById(R.id.action_bar_home).performClick();
        assertTrue(c.isFinishing());
    }
}

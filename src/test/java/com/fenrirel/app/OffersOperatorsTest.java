/*
 * Drives the 73, 71 and Aden offers screens end to end. A number is typed, the line is queried,
 * the offers of the line type are listed and one is bought. Afterwards the balance in WebAPIAsync,
 * the server's balance and the held offers must agree. hub, open, row, pick, yes, table and offers
 * are helpers of OffersYMBTest. typed and add wrap the usual path, so each test only names the
 * screen, the number and the outcome. Refusals are recognised by their dialog's message prefix,
 * such as "(111)" or "(113)".
 */
package com.fenrirel.app;

import static com.fenrirel.app.OffersYMBTest.hub;
import static com.fenrirel.app.OffersYMBTest.offers;
import static com.fenrirel.app.OffersYMBTest.open;
import static com.fenrirel.app.OffersYMBTest.pick;
import static com.fenrirel.app.OffersYMBTest.row;
import static com.fenrirel.app.OffersYMBTest.table;
import static com.fenrirel.app.OffersYMBTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.valvino.lib.WebAPIAsync;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.Arrays;

/** The 73, 71 and Aden offers screens, and the tab form of the offers. */
public class OffersOperatorsTest extends ServerTest {

    /** Types the number (nine digits start the query) and waits for the reply. */
    static <T extends Activity> T typed(OfferActivity hub, int button, Class<T> screen, String number) {
        // Opens the operator's screen from the hub before the number is typed.
        T s = open(hub, button, screen);
        ((EditText) s.findViewById(R.id.txt_phoneno)).setText(number);
        // The query counts as answered when no progress dialog is showing and the number box has
        // been disabled. After a refusal the box stays enabled, so typed suits only numbers the
        // server accepts.
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return false;
            return !s.findViewById(R.id.txt_phoneno).isEnabled();
        });
        return s;
    }

    /** Taps the offer, its sheet's "new" title and yes; waits for the new balance. */
    static void add(Activity s, String offerId, String balance) {
        row(s, offerId).performClick();
        pick(s, R.string.lyt_new_label);
        yes();
        // The expected balance is the starting 50000 less the offer's price: 49600 for offer 202
        // means a price of 400.
        waitFor(() -> balance.equals(WebAPIAsync.USERBAL));
        // The server's balance must equal the app's, compared as BigDecimal, whose equals also
        // checks the scale.
        assertEquals(new BigDecimal(balance), server.balance("1001"));
        assertEquals(s.getString(R.string.success_proc), dialogMessage());
    }

    @Test
    public void mtnOfferIsAddedForTheLineTypeChosen() {
        OffersMTNActivity m = typed(hub(), R.id.btn_offers_mtn, OffersMTNActivity.class, "739100001");
        // The line-type radio group appears once the query succeeds.
        assertEquals(View.VISIBLE, m.findViewById(R.id.radio_Group).getVisibility());
        m.findViewById(R.id.rdo_prepid).performClick();
        // Choosing prepaid lists offers 201 and 202.
        waitFor(() -> table(m).equals(Arrays.asList("201", "202")));
        add(m, "202", "49600");
        assertEquals(Arrays.asList("202"), offers().held("006", "739100001"));
    }

    @Test
    public void sbfQueriesTheLineTypeAndAddsAnOfferOfIt() {
        OffersSBFActivity s = typed(hub(), R.id.btn_offers_sbf, OffersSBFActivity.class, "719100001");
        // The 71 screen takes the line type from the query itself, so prepaid is checked with no
        // click.
        assertTrue(((RadioButton) s.findViewById(R.id.rdo_prepid)).isChecked());
        waitFor(() -> table(s).equals(Arrays.asList("401")));
        add(s, "401", "48700");
        assertEquals(Arrays.asList("401"), offers().held("027", "719100001"));
    }

    @Test
    public void adenQueriesTheLineAndAddsAnAdenOffer() {
        OffersSBAActivity s = typed(hub(), R.id.btn_offers_sba, OffersSBAActivity.class, "712100001");
        assertEquals(View.VISIBLE, s.findViewById(R.id.radio_Group).getVisibility());
        assertTrue(((RadioButton) s.findViewById(R.id.rdo_prepid)).isChecked());
        assertTrue(!s.findViewById(R.id.txt_phoneno).isEnabled());
        waitFor(() -> table(s).equals(Arrays.asList("501", "502")));
        add(s, "502", "49550");
        // The server records the purchase as an AddSFADOffer operation, the first one logged.
        assertEquals("AddSFADOffer", server.state().operations.get(0).type);
    }

    @Test
    public void wrongNumbersAndLineTypesAreRefused() {
        OfferActivity hub = hub();
        OffersSBFActivity s = open(hub, R.id.btn_offers_sbf, OffersSBFActivity.class);
        ((EditText) s.findViewById(R.id.txt_phoneno)).setText("71910");
        // Five digits are too few, and the query button refuses them with the wrong-phone message.
        s.findViewById(R.id.btn_query).performClick();
        waitFor(() -> s.getString(R.string.act_wrong_phone).equals(dialogMessage()));
        OffersSBAActivity a = open(hub, R.id.btn_offers_sba, OffersSBAActivity.class);
        ((EditText) a.findViewById(R.id.txt_phoneno)).setText("711111111");
        waitFor(() -> a.getString(R.string.act_wrong_phone).equals(dialogMessage()));
        // The 73 screen asks the server about the number, which refuses one it doesn't know.
        OffersMTNActivity u = open(hub, R.id.btn_offers_mtn, OffersMTNActivity.class);
        ((EditText) u.findViewById(R.id.txt_phoneno)).setText("739999999");
        waitFor(() -> String.valueOf(dialogMessage()).startsWith("(111)"));
        // After the refusal the number box stays enabled, so the number can be typed again.
        assertTrue(u.findViewById(R.id.txt_phoneno).isEnabled());

        OffersMTNActivity m = typed(hub, R.id.btn_offers_mtn, OffersMTNActivity.class, "739100001");
        // Postpaid lists offer 203, which the server refuses with code 113; nothing is held and
        // the balance stays at 50000.
        m.findViewById(R.id.rdo_pstpid).performClick();
        waitFor(() -> table(m).equals(Arrays.asList("203")));
        row(m, "203").performClick();
        pick(m, R.string.lyt_new_label);
        yes();
        waitFor(() -> String.valueOf(dialogMessage()).startsWith("(113)"));
        assertTrue(offers().held("006", "739100001").isEmpty());
        assertEquals(new BigDecimal("50000"), server.balance("1001"));
    }

    @Test
    public void tabFormOpensEachOffersScreen() {
        // hub() runs first only for its login and navigation; its result is not used.
        hub();
        TabOffersActivity t = Robolectric.buildActivity(TabOffersActivity.class).setup().get();
        TabLayout tabs = t.findViewById(R.id.tabLayout);
        int[] labels = {R.string.act_ymb_offers_tab, R.string.act_mtn_offers_tab, R.string.act_sbf_offers_tab};
        Class<?>[] screens = {OffersYMBActivity.class, OffersMTNActivity.class, OffersSBFActivity.class};
        for (int i = 0; i < 3; i++) {
            tabs.getTabAt(i).select();
            assertEquals(t.getString(labels[i]), tabs.getTabAt(i).getText().toString());
            assertEquals(i, ((android.support.v4.view.ViewPager) t.findViewById(R.id.pager)).getCurrentItem());
            // Each tab page shows a button labelled like its tab, which opens that line's offers
            // screen.
            OffersYMBTest.button(t.findViewById(R.id.pager), t.getString(labels[i])).performClick();
            assertEquals(screens[i].getName(), started(screens[i]).getComponent().getClassName());
        }
        // OffersSBFActivity.TITLE holds the 71 tab's label.
        assertEquals(t.getString(R.string.act_sbf_offers_tab), OffersSBFActivity.TITLE);
    }
}

/*
 * Runs the offers screen for 77 numbers under Robolectric against the test server that ServerTest
 * provides. The path is: log in with 1001 and 1234, tap the offers tile, and then tap the hub's
 * btn_offers_ymb. The static helpers walk that path and read the screen: query types a nine-digit
 * number and waits for the offers table; table and row read offer rows by their view tags; pick
 * and yes tap through the action sheet and the confirm dialogs. Each test checks both the screen
 * and the server side: balance, held offers, expiry, loan state, logged operations, and the app's
 * iDaily rows.
 */
package com.fenrirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.OffersArea;

/** The 77 offers screen, opened from the offers hub. */
public class OffersYMBTest extends ServerTest {

    /** Home, then tile 2 (offers): the hub with its four buttons. */
    static OfferActivity hub() {
        // The tiles sit in the first row of tableView1. The hub activity is built from the intent
        // that the tile click started, so it gets whatever extras the app passed.
        MainActivity m = home("1001", "1234");
        ((ViewGroup) ((ViewGroup) m.findViewById(R.id.tableView1)).getChildAt(0)).findViewById(R.id.imageButton2).performClick();
        OfferActivity hub = Robolectric.buildActivity(OfferActivity.class, started(OfferActivity.class)).setup().get();
        // The hub's buttons are not there right after setup, so the hub is handed back only once
        // btn_offers_ymb exists; otherwise the caller's findViewById could return null.
        waitFor(() -> hub.findViewById(R.id.btn_offers_ymb) != null);
        return hub;
    }

    /**
     * The button must start an activity of the given class, because the screen is built from the
     * intent that the click started.
     */
    static <T extends Activity> T open(OfferActivity hub, int button, Class<T> screen) {
        hub.findViewById(button).performClick();
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    /** The offers table: "#1"/"#2" for the held/new section headers, else the offer's id. */
    static List<String> table(Activity a) {
        // Every child of tableOffers must carry a tag. A String marks a section header and a
        // String[] marks an offer row with its id first; a child with no tag fails at the array
        // index. For example, the first query on 779100001 reads as #1, 101, #2, 111, 114.
        List<String> out = new ArrayList<>();
        ViewGroup t = a.findViewById(R.id.tableOffers);
        for (int i = 0; i < t.getChildCount(); i++) {
            View v = t.getChildAt(i);
            out.add(v.getTag() instanceof String ? "#" + v.getTag() : ((String[]) v.getTag())[0]);
        }
        return out;
    }

    /** The last row of the offer with that id. */
    static View row(Activity a, String id) {
        // The last index is used because one id can sit in both sections. After 111 is added, the
        // table is #1, 101, 111, #2, 111, 114, and the later 111 is the one in the new-offers
        // section. An absent id gives -1, and getChildAt returns null for it.
        return ((ViewGroup) a.findViewById(R.id.tableOffers)).getChildAt(table(a).lastIndexOf(id));
    }

    /** The button with that text in the screen's views (the action sheet's titles), or null. */
    static View button(View v, String text) {
        // The search is depth-first in child order, so the first view whose whole text matches is
        // returned, however deeply it is nested.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Taps a title of the action sheet once it is up (laid over the screen's content). */
    static void pick(Activity a, int label) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // The sheet is added to the content view above the screen's own layout. More than one
        // child therefore means it is up, and the last child is the sheet. The label comes through
        // getString so it matches the screen's language.
        waitFor(() -> content.getChildCount() > 1);
        button(content.getChildAt(content.getChildCount() - 1), a.getString(label)).performClick();
    }

    static void yes() {
        // This taps btn_yes of whichever dialog was shown last, so the dialog meant must already
        // be up.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
    }

    /** Types the number; at nine digits the screen queries it. */
    static OffersYMBActivity query(String number) {
        OffersYMBActivity y = open(hub(), R.id.btn_offers_ymb, OffersYMBActivity.class);
        ((EditText) y.findViewById(R.id.txt_phoneno)).setText(number);
        // Both conditions are needed: the field turns disabled when the query starts, while the
        // table is filled afterwards in steps.
        waitFor(() -> !y.findViewById(R.id.txt_phoneno).isEnabled() && table(y).contains("#2"));
        return y;
    }

    static OffersArea offers() {
        // This is the server's offers area, read for held offers, expiry and loan state.
        return server.state().area(OffersArea.class);
    }

    @Test
    public void addsAnOfferFromThePointBalance() {
        OffersYMBActivity y = query("779100001");
        assertEquals("2000", ((TextView) y.findViewById(R.id.lbl_data2)).getText().toString());
        // 101 is held, and 111 and 114 are offered.
        assertEquals(Arrays.asList("#1", "101", "#2", "111", "114"), table(y));

        row(y, "111").performClick();
        pick(y, R.string.lyt_new_from_point_bal_label);
        yes();
        // 49400 is 600 below the 50000 these tests start from, the same 600 that the SMS test
        // sends as the cost of 111. The app's balance is compared as a string.
        waitFor(() -> "49400".equals(WebAPIAsyncBal()));
        assertEquals(new BigDecimal("49400"), server.balance("1001"));
        // 111 now follows 101 in the server's held list.
        assertEquals(Arrays.asList("101", "111"), offers().held("005", "779100001"));
        // Index 0 is read, so the add is the first operation this test logs.
        assertEquals("AddYMOffer", server.state().operations.get(0).type);

        yes(); // the success dialog's "query" button asks again
        // The table is rebuilt in steps: wait for the whole list.
        waitFor(() -> table(y).equals(Arrays.asList("#1", "101", "111", "#2", "111", "114")));
    }

    @Test
    public void renewsAHeldOfferAndMovesItsExpiry() {
        OffersYMBActivity y = query("779100001");
        // The renew button sits inside the held row; tapping the row itself opens the add sheet
        // instead.
        row(y, "101").findViewById(R.id.btn_renewal).performClick();
        pick(y, R.string.lyt_renew_from_point_bal_label);
        yes();
        // 48500 is 50000 less 1500, the amount the iDaily row below records.
        waitFor(() -> "48500".equals(WebAPIAsyncBal()));
        assertEquals(LocalDateTime.of(2100, 1, 30, 9, 0), offers().expires("005", "779100001", "101"));
        assertEquals(new BigDecimal("48500"), server.balance("1001"));
        // The renewal is logged with the renewed offer's cost (it was taken for an add before).
        assertEquals(Arrays.asList("1500"), rows("SELECT TrAmount FROM iDaily WHERE TrNo=? AND TrType='5'", "779100001"));
    }

    @Test
    public void removesAHeldOffer() {
        OffersYMBActivity y = query("779100001");
        row(y, "101").findViewById(R.id.btn_remove).performClick();
        // The alert text is the remove prompt followed by the question mark string.
        assertEquals(y.getString(R.string.act_removeoffer_alert) + y.getString(R.string.act_qMark), dialogMessage());
        yes();
        // This waits on the server side and on the table together, before the re-query.
        waitFor(() -> offers().held("005", "779100001").isEmpty() && table(y).indexOf("101") == 2);
        assertEquals("RemoveOffer", server.state().operations.get(0).type);
        // The second yes asks again, and the held header goes away with its only offer.
        yes();
        waitFor(() -> table(y).equals(Arrays.asList("#2", "111", "114")));
    }

    @Test
    public void aKnownLoanIsPaidWithTheOfferWhenChosen() {
        OffersYMBActivity y = query("779100003");
        // The loan warning comes up on the query itself for this number.
        assertEquals(y.getString(R.string.act_loan_warning), dialogMessage());
        row(y, "111").performClick();
        // The first title is the loan payment, the one the first index runs.
        pick(y, R.string.lyt_new_with_pay_loan_label);
        yes();
        // 49278 is 50000 less 722. That matches 600 for 111 plus the 122 PrepaidLoanAmount seen in
        // the synced minimums.
        waitFor(() -> "49278".equals(WebAPIAsyncBal()));
        // "2" is the value the no-loan case reads; the open-loan case reads "1".
        assertEquals("2", offers().loan("779100003"));
        assertEquals(Arrays.asList("111"), offers().held("005", "779100003"));
    }

    @Test
    public void wrongOrUnknownNumbersAreRefused() {
        OffersYMBActivity y = open(hub(), R.id.btn_offers_ymb, OffersYMBActivity.class);
        ((EditText) y.findViewById(R.id.txt_phoneno)).setText("7712");
        // Four digits never start a query on their own, so the query button is pressed.
        y.findViewById(R.id.btn_query).performClick();
        assertEquals(y.getString(R.string.act_wrong_phone), dialogMessage());

        ((EditText) y.findViewById(R.id.txt_phoneno)).setText("779999999");
        // Nine unknown digits query on their own. String.valueOf keeps a null message, seen before
        // the dialog is up, from failing the check.
        waitFor(() -> String.valueOf(dialogMessage()).startsWith("(111)"));
        // The field is enabled again, so the number can be changed.
        assertTrue(y.findViewById(R.id.txt_phoneno).isEnabled());
    }

    @Test
    public void paysAnAmountToTheLineAndQueriesAgain() {
        OffersYMBActivity y = query("779100001");
        y.findViewById(R.id.btn_payment).performClick();
        PaymentActivity p = Robolectric.buildActivity(PaymentActivity.class, started(PaymentActivity.class)).setup().get();
        ((EditText) p.findViewById(R.id.txt_amount)).setText("500");
        p.findViewById(R.id.btn_dotransfer).performClick();
        // Advances the main looper 20 ms so that work posted with a short delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // 2000 plus the 500 paid is 2500.
        waitFor(() -> "2500".equals(((TextView) y.findViewById(R.id.lbl_data2)).getText().toString()));
        assertEquals(Arrays.asList("500"), rows("SELECT TrAmount FROM iDaily WHERE TrNo=? AND TrType='1'", "779100001"));
        assertEquals(server.balance("1001").toPlainString(), WebAPIAsyncBal());
        // The exact charge is not fixed here; it only has to come off the 50000.
        assertTrue(server.balance("1001").compareTo(new BigDecimal("50000")) < 0);
    }

    @Test
    public void aLineLowOnCreditIsTestedForALoan() {
        OffersYMBActivity y = query("779100002");
        y.findViewById(R.id.btn_checkloan).performClick();
        yes();
        // The no-loan result comes as a toast, and the button stays disabled afterwards.
        waitFor(() -> y.getString(R.string.act_no_loan_alert).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!y.findViewById(R.id.btn_checkloan).isEnabled());
        assertEquals("2", offers().loan("779100002"));
    }

    @Test
    public void theLoanTestFindsAnOpenLoan() {
        OffersYMBActivity y = query("779100004");
        y.findViewById(R.id.btn_checkloan).performClick();
        yes();
        waitFor(() -> y.getString(R.string.act_loan_warning).equals(dialogMessage()));
        // "1" marks the open loan that brings up the warning.
        assertEquals("1", offers().loan("779100004"));
    }

    @Test
    public void addsThroughTheLocalChannelWhenItIsSet() {
        OffersYMBActivity y = query("779100001");
        String db = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/row/idata.sqlite";
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READWRITE)) {
            // This activates service 7A with service pass 4321 in the app's own database. The try
            // block closes the database before the tap, so the screen reads the committed row.
            d.execSQL("UPDATE PaymentSettings SET isActive=1, ServicePass='4321' WHERE ServiceNo='7A'");
        }
        row(y, "111").performClick();
        pick(y, R.string.lyt_new_from_point_bal_label);
        yes();
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Action and data are joined so that a single assert shows both.
        assertEquals(Intent.ACTION_SENDTO + " smsto:6005", sms.getAction() + " " + sms.getDataString());
        // The body is the offer id, the number, the cost and the service pass joined by '*': 111,
        // 779100001, 600, 4321.
        assertEquals("111*779100001*600*4321", sms.getStringExtra("sms_body"));
        // Any progress dialog must be gone once the request is handed to the SMS app.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertTrue(!(d instanceof ProgressDialog) || !d.isShowing());
        assertTrue(dialogMessage().startsWith("لقد تم ارسال الطلب بنجاح"));
        // Nothing reached the server on this channel.
        assertTrue(server.state().operations.isEmpty());
    }

    static String WebAPIAsyncBal() {
        // USERBAL is the static string that the assertions compare against plain numbers such as
        // "49400".
        return com.valvino.lib.WebAPIAsync.USERBAL;
    }
}

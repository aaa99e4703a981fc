/*
 * Tests the mobile payment screen from home tile 1 and holds the static helpers that the other
 * payment tests import. A payment goes through these steps: tile opens the screen; keys types the
 * number so its watchers query it; an amount is set; btn_payment shows the cost summary dialog;
 * confirmPaid accepts it and waits until the app's balance equals the server's and the success
 * message is up. due and lastOp read the server's dues and operation log, so each test checks both
 * sides. The dialog helpers read ShadowDialog's latest dialog, so they must run right after the
 * dialog they mean.
 */
package com.fenrirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvino.lib.WebAPIAsync;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.Arrays;

import stubs.server.PaymentsArea;
import stubs.server.ServerState;

/** Mobile payment (home tile 1): query, amount, cost summary, pay, receipt. Helpers for the other payment tests. */
public class PaymentsMobileTest extends ServerTest {

    /** Logs in as 1001 and opens the home tile's screen. */
    static <T extends Activity> T tile(int tile, Class<T> screen) {
        // This follows the same path as the offers hub: log in, tap a tile in the first row of
        // tableView1, then build the screen from the intent the click started.
        MainActivity m = home("1001", "1234");
        ((ViewGroup) ((ViewGroup) m.findViewById(R.id.tableView1)).getChildAt(0)).findViewById(tile).performClick();
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    /** Types the text key by key, as the watchers see typing. */
    static void keys(Activity a, int field, String text) {
        EditText e = a.findViewById(field);
        // The field is cleared first, then one character is appended at a time so each watcher
        // call sees a longer text, as with typing. For example, 779200001 arrives as nine edits,
        // the last one nine digits long.
        e.setText("");
        for (char c : text.toCharArray()) e.append(String.valueOf(c));
    }

    static void button(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Waits until the newest dialog's message starts with the text. */
    static void message(String start) {
        // The null check covers the time before any dialog has a message.
        waitFor(() -> dialogMessage() != null && dialogMessage().startsWith(start));
    }

    /** Confirms the cost summary and waits for the success message with the server's new balance. */
    static void confirmPaid(Activity a) {
        button(R.id.btn_yes);
        // The app must have taken the server's new balance before the message is checked. The
        // server's BigDecimal is compared as its plain string.
        waitFor(() -> server.balance("1001").toPlainString().equals(WebAPIAsync.USERBAL));
        message(a.getString(R.string.success_proc));
    }

    /** The rows of the cost summary (iDialogView), once built. */
    static ViewGroup summary() {
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.tableDialg);
        // The summary rows are filled after the dialog shows.
        waitFor(() -> rows.getChildCount() > 0);
        return rows;
    }

    static BigDecimal due(String service, String number) {
        // This is the server's due for a service code and number; for example, 77 lines use "005"
        // in these tests.
        return server.state().area(PaymentsArea.class).due(service, number);
    }

    static ServerState.Operation lastOp() {
        // Returns the newest logged operation; with none logged, get throws.
        return server.state().operations.get(server.state().operations.size() - 1);
    }

    static MobilePaymentActivity queried(String number) {
        MobilePaymentActivity p = tile(R.id.imageButton1, MobilePaymentActivity.class);
        keys(p, R.id.txt_phoneno, number);
        waitFor(() -> !p.findViewById(R.id.txt_phoneno).isEnabled());
        return p;
    }

    @Test
    @Config(shadows = ReportsTest.Print.class)
    public void paysA77LinePrintsTheReceiptAndWarnsOfAPaymentToday() {
        // jobs is static, so it is cleared to count only this test's print.
        ReportsTest.Print.jobs.clear();
        MobilePaymentActivity p = queried("779200001");
        // The line shows a 300 due and prepaid type.
        assertEquals(Arrays.asList("300", p.getString(R.string.act_serv_prepid)),
                Arrays.asList(text(p, R.id.lbl_data2), text(p, R.id.lbl_data3)));
        ((EditText) p.findViewById(R.id.txt_amount)).setText("500");
        p.findViewById(R.id.btn_payment).performClick();
        // Without a pricing plan the summary has five rows; the plan test sees six.
        assertEquals(5, summary().getChildCount());
        confirmPaid(p);
        // 50000 less 500, and the due goes from 300 plus 500 to 800.
        assertEquals(new BigDecimal("49500"), server.balance("1001"));
        assertEquals(new BigDecimal("800"), due("005", "779200001"));
        assertEquals("005 779200001 500", lastOp().type + " " + lastOp().number + " " + lastOp().amount);

        // btn_no prints, filling the viewer's HTMLTEXT with the number and the amount.
        button(R.id.btn_no); // print
        RepViewerActivity v = Robolectric.buildActivity(RepViewerActivity.class, started(RepViewerActivity.class)).setup().get();
        assertTrue(RepViewerActivity.HTMLTEXT, RepViewerActivity.HTMLTEXT.contains("779200001") && RepViewerActivity.HTMLTEXT.contains("500"));
        v.findViewById(R.id.btn_print).performClick();
        // The print button hands exactly one job to the shadowed printer.
        assertEquals(1, ReportsTest.Print.jobs.size());

        ((EditText) p.findViewById(R.id.txt_amount)).setText("200");
        p.findViewById(R.id.btn_payment).performClick();
        // A second payment to the same number on the same day first brings up a warning. Its
        // negative button cancels, so the log still holds one operation.
        AlertDialog warn = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warn.isShowing());
        warn.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, server.state().operations.size());
    }

    @Test
    public void a73LineIsPickedFromContactsAndPaidFromItsList() {
        // The contact number is formatted with a country prefix, spaces and dashes, yet the field
        // ends up with 739200001.
        FakeContacts.ROWS.add(new String[]{"Nabil Awad", "+967 739-200-001"});
        MobilePaymentActivity p = tile(R.id.imageButton1, MobilePaymentActivity.class);
        SearchActivity s = OffersPickersTest.picker(p, SearchActivity.class);
        ListView l = s.findViewById(R.id.listView);
        // Each row view is built to find the contact by name, and that row is chosen.
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.txt_name)).getText().toString().equals("Nabil Awad"))
                OffersPickersTest.choose(s, i);
        }
        waitFor(() -> "100".equals(text(p, R.id.lbl_data2)));
        assertEquals("739200001 Nabil Awad", text(p, R.id.txt_phoneno) + " " + text(p, R.id.txt_subscriber_name));
        EditSpinner amount = p.findViewById(R.id.txt_amount);
        // The amount comes only from the list; item 2 pays 500, raising the due from 100 to 600.
        assertTrue(!amount.isEditable());
        amount.selectItem(2);
        p.findViewById(R.id.btn_payment).performClick();
        confirmPaid(p);
        assertEquals(new BigDecimal("600"), due("006", "739200001"));
        assertEquals("006 500", lastOp().type + " " + lastOp().amount);
    }

    @Test
    public void a71LineTakesItsListAndA70LineIsPaidWithoutAQuery() {
        MobilePaymentActivity p = queried("719200001");
        assertEquals(p.getString(R.string.act_serv_prepid), text(p, R.id.lbl_data3));
        ((EditSpinner) p.findViewById(R.id.txt_amount)).selectItem(1);
        p.findViewById(R.id.btn_payment).performClick();
        confirmPaid(p);
        assertEquals(new BigDecimal("500"), due("027", "719200001"));

        // OK on the success dialog queries again, so lbl_data2 shows the new due.
        button(R.id.btn_yes); // OK: queries again
        waitFor(() -> "500".equals(text(p, R.id.lbl_data2)));
        p.findViewById(R.id.btn_reset).performClick();
        keys(p, R.id.txt_phoneno, "709200001");
        // For a 70 line, payment is enabled right after typing, without any query.
        assertTrue(p.findViewById(R.id.btn_payment).isEnabled());
        ((EditText) p.findViewById(R.id.txt_amount)).setText("1000");
        p.findViewById(R.id.btn_payment).performClick();
        confirmPaid(p);
        // 1000 paid over a 500 due gives 1500 under service "00"; together with the first payment,
        // the balance ends at 48700.
        assertEquals(new BigDecimal("1500"), due("00", "709200001"));
        assertEquals(new BigDecimal("48700"), server.balance("1001"));
    }

    @Test
    public void thePricingPlanSetsWhatTheAgentPaysOnBothSides() {
        // The rows are replaced before queried logs in, so the app's sync takes them: a
        // PRICINGPLAN row, and UserPricingPlanOption changed from 0 to 2.
        server.state().putSyncRows("PRICINGPLAN", Arrays.asList("5!!1!!1.05"));
        java.util.List<String> mins = server.state().syncRows("SERVICEMINIMUMS");
        mins.set(mins.indexOf("UserPricingPlanOption!!0"), "UserPricingPlanOption!!2");
        server.state().putSyncRows("SERVICEMINIMUMS", mins);
        MobilePaymentActivity p = queried("779200001");
        ((EditText) p.findViewById(R.id.txt_amount)).setText("1000");
        p.findViewById(R.id.btn_payment).performClick();
        // amount, fee and cost rows: the app's CostMan gives the cost the server charges
        ViewGroup rows = summary();
        // One row more than the five seen without the plan.
        assertEquals(6, rows.getChildCount());
        // Row 4 holds the cost, 1000 × 1.05 = 1050.0.
        assertEquals("1050.0", ((TextView) rows.getChildAt(4).findViewById(R.id.txt_value)).getText().toString());
        confirmPaid(p);
        // 50000 less 1050 is 48950, so the server charges what the summary showed; the due becomes
        // 300 plus 1000.
        assertEquals(new BigDecimal("48950"), server.balance("1001"));
        assertEquals(new BigDecimal("1300"), due("005", "779200001"));
    }

    @Test
    public void mistakesAndAShortBalanceAreRefused() {
        MobilePaymentActivity p = tile(R.id.imageButton1, MobilePaymentActivity.class);
        keys(p, R.id.txt_phoneno, "7792");
        // Four digits never query on their own, so the query button is pressed.
        p.findViewById(R.id.btn_query).performClick();
        message(p.getString(R.string.act_wrong_phone));
        keys(p, R.id.txt_phoneno, "779999999");
        message("(111)");
        ((EditText) p.findViewById(R.id.txt_phoneno)).setText(""); // the refused number is cleared
        assertTrue(p.findViewById(R.id.btn_payment).isEnabled());
        p.findViewById(R.id.btn_payment).performClick();
        assertEquals(p.getString(R.string.act_wrong_phone), dialogMessage());

        keys(p, R.id.txt_phoneno, "779200002");
        waitFor(() -> !p.findViewById(R.id.txt_phoneno).isEnabled());
        assertEquals("1500", text(p, R.id.lbl_datam));
        p.findViewById(R.id.btn_payment).performClick();
        // With no amount, the wrong-amount message shows.
        assertEquals(p.getString(R.string.act_wrong_amount), dialogMessage());
        ((EditText) p.findViewById(R.id.txt_amount)).setText("5");
        p.findViewById(R.id.btn_payment).performClick();
        // An amount of 5 brings the collect alert with 10 in place of XXXX.
        assertEquals(p.getString(R.string.act_collect_alert).replace("XXXX", "10"), dialogMessage());

        // The server's balance fell after the query: it refuses the payment.
        server.state().setBalance("1001", new BigDecimal("100"));
        ((EditText) p.findViewById(R.id.txt_amount)).setText("500");
        p.findViewById(R.id.btn_payment).performClick();
        button(R.id.btn_yes);
        message("(118): The account balance is insufficient.");
        assertEquals(new BigDecimal("1500"), due("005", "779200002"));
        assertTrue(server.state().operations.isEmpty());
    }
}

/*
 * Pays bills on three screens against the test server: landline and ADSL lines on
 * TelePaymentActivity, and electricity and water on SrvPaymentActivity opened from
 * ServiceActivity. It uses PaymentsMobileTest's helpers to open a home tile, type key by key,
 * confirm a payment, and read the server's dues and last operation. Each test goes query, then
 * payment, then the server-side checks, then what the screen does after the success dialog.
 */
package com.fenrirel.app;

import static com.fenrirel.app.PaymentsMobileTest.button;
import static com.fenrirel.app.PaymentsMobileTest.confirmPaid;
import static com.fenrirel.app.PaymentsMobileTest.due;
import static com.fenrirel.app.PaymentsMobileTest.keys;
import static com.fenrirel.app.PaymentsMobileTest.lastOp;
import static com.fenrirel.app.PaymentsMobileTest.message;
import static com.fenrirel.app.PaymentsMobileTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigDecimal;
import java.util.Arrays;

/** Landline and ADSL bills (TelePaymentActivity), electricity and water (ServiceActivity, SrvPaymentActivity). */
public class PaymentsBillsTest extends ServerTest {

    @Test
    public void landlineBillIsPaidAndItsReceiptPrintedThenQueriedAgain() {
        TelePaymentActivity t = tile(R.id.imageButton5, TelePaymentActivity.class);
        keys(t, R.id.txt_phoneno, "01400001");
        // Typing through keys lets the watcher query the number; lbl_data3 then shows the 2300
        // due.
        waitFor(() -> "2300".equals(text(t, R.id.lbl_data3)));
        ((EditText) t.findViewById(R.id.txt_amount)).setText("2300");
        t.findViewById(R.id.btn_payment).performClick();
        confirmPaid(t);
        // 47700 is 50000 less 2300.
        assertEquals(new BigDecimal("47700"), server.balance("1001"));
        assertEquals("001 01400001", lastOp().type + " " + lastOp().number);

        // btn_no on the success dialog prints. The viewer is built so that it fills HTMLTEXT, a
        // static field read after the build.
        button(R.id.btn_no); // print, then the query again
        Robolectric.buildActivity(RepViewerActivity.class, started(RepViewerActivity.class)).setup();
        assertTrue(RepViewerActivity.HTMLTEXT, RepViewerActivity.HTMLTEXT.contains("01400001"));
        // The query that follows shows the due cleared to 0.
        waitFor(() -> "0".equals(text(t, R.id.lbl_data3)));
    }

    @Test
    public void adslListsTheOffersOfTheLineSpeedAndPaysOne() {
        home("1001", "1234");
        // TITLE is static and is set before the activity is built without an intent, so the screen
        // title comes from it.
        LandlineActivity.TITLE = "Landline and ADSL";
        LandlineActivity l = Robolectric.buildActivity(LandlineActivity.class).setup().get();
        assertEquals("Landline and ADSL", text(l, R.id.title_text));
        waitFor(() -> l.findViewById(R.id.btn_adsl) != null);
        l.findViewById(R.id.btn_adsl).performClick();
        TelePaymentActivity t = Robolectric.buildActivity(TelePaymentActivity.class, started(TelePaymentActivity.class)).setup().get();
        keys(t, R.id.txt_phoneno, "01500001");
        ViewGroup offers = t.findViewById(R.id.tableOffers);
        waitFor(() -> offers.getChildCount() > 0);
        assertEquals(Arrays.asList("2", "2030-06-30", "4000"),
                Arrays.asList(text(t, R.id.lbl_data2), text(t, R.id.lbl_data3), text(t, R.id.lbl_data1)));
        // Only the offer matching the line's speed of 2 is listed.
        assertEquals(1, offers.getChildCount()); // the 2 Mbps offer only
        offers.getChildAt(0).performClick();
        // Clicking the offer puts its 7000 into the amount.
        assertEquals("7000", text(t, R.id.txt_amount));
        t.findViewById(R.id.btn_payment).performClick();
        confirmPaid(t);
        // 4000 due less 7000 paid leaves -3000, a credit on the line.
        assertEquals(new BigDecimal("-3000"), due("025", "01500001"));
        assertEquals(Arrays.asList("7000"), rows("SELECT TrAmount FROM iDaily WHERE TrNo=? AND TrType='11'", "01500001"));

        // A line whose plan the server doesn't know: the short reply, name and line type.
        button(R.id.btn_yes); // OK: queries again
        // After the re-query, lbl_data1 carries the new due.
        waitFor(() -> "-3000".equals(text(t, R.id.lbl_data1)));
        t.findViewById(R.id.btn_reset).performClick();
        keys(t, R.id.txt_phoneno, "01500002");
        // A disabled field marks the query as done.
        waitFor(() -> !t.findViewById(R.id.txt_phoneno).isEnabled());
        // For this line only the name and the line type come back, in lbl_data1 and lbl_data3.
        assertEquals(Arrays.asList("Rami Ali", t.getString(R.string.act_serv_prepid)),
                Arrays.asList(text(t, R.id.lbl_data1), text(t, R.id.lbl_data3)));
    }

    @Test
    public void electricityIsPaidAfterTheQueryAndWaterOnlyInItsArea() {
        ServiceActivity s = tile(R.id.imageButton6, ServiceActivity.class);
        waitFor(() -> s.findViewById(R.id.btn_power) != null);
        s.findViewById(R.id.btn_power).performClick();
        SrvPaymentActivity e = Robolectric.buildActivity(SrvPaymentActivity.class, started(SrvPaymentActivity.class)).setup().get();
        ((EditText) e.findViewById(R.id.txt_phoneno)).setText("100200");
        e.findViewById(R.id.btn_query).performClick();
        waitFor(() -> "Omar Zaid".equals(text(e, R.id.lbl_data2)));
        assertEquals(e.getString(R.string.act_serv_pstpid), text(e, R.id.lbl_data3));
        ((EditText) e.findViewById(R.id.txt_amount)).setText("."); // no amount in words yet
        assertEquals("", text(e, R.id.lbl_amounttext));
        ((EditText) e.findViewById(R.id.txt_amount)).setText("3500");
        e.findViewById(R.id.btn_payment).performClick();
        confirmPaid(e);
        // Paying 3500 brings the due to zero, and the operation is logged as type 13.
        assertEquals(BigDecimal.ZERO, due("003", "100200"));
        assertEquals("13 3500", lastOp().type + " " + lastOp().amount);

        s.findViewById(R.id.btn_water).performClick();
        SrvPaymentActivity w = Robolectric.buildActivity(SrvPaymentActivity.class, started(SrvPaymentActivity.class)).setup().get();
        ((EditText) w.findViewById(R.id.txt_phoneno)).setText("500300");
        w.findViewById(R.id.btn_query).performClick();
        // The water number is turned down with the (111) reply while the first area is selected;
        // it is found once area entry 1 is picked.
        message("(111)");
        ((Spinner) w.findViewById(R.id.spnr_aria)).setSelection(1);
        waitFor(() -> true);
        w.findViewById(R.id.btn_query).performClick();
        waitFor(() -> "Huda Fadl".equals(text(w, R.id.lbl_data2)));
    }
}

/*
 * Tests wholesale charging, rial transfer, card charging, the amount and confirm dialogs, and each
 * screen's input checks, using PaymentsMobileTest's helpers. Most tests open a home tile, type a
 * number, pay, and compare the app's figures with the server's balance, dues and last operation.
 * The dialog test instead sets PaymentActivity's and ConfirmActivity's static fields and listeners
 * before building those activities, which they need first. The last test checks that no refused
 * input reaches the server's log.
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
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Wholesale charging, rial transfer, card charging, the amount and confirm dialogs, and each screen's refusals. */
public class PaymentsOtherTest extends ServerTest {

    @Test
    public void wholesaleChargesTheUnitsAtTheDealerPriceAndPrints() {
        FawryActivity f = tile(R.id.imageButton7, FawryActivity.class);
        keys(f, R.id.txt_phoneno, "739300001");
        // The amount field is enabled once the number's query comes back.
        waitFor(() -> f.findViewById(R.id.txt_amount).isEnabled());
        f.findViewById(R.id.rdo_supper).performClick();
        ((EditText) f.findViewById(R.id.txt_amount)).setText("1000");
        // 1000 units with rdo_supper picked cost 12000.0.
        assertEquals("12000.0", text(f, R.id.txt_cost));
        f.findViewById(R.id.btn_payment).performClick();
        confirmPaid(f);
        // 50000 less 12000 is 38000.
        assertEquals(new BigDecimal("38000"), server.balance("1001"));
        assertEquals(new BigDecimal("1000"), due("006", "739300001"));
        // The operation is type 33, and its note starts with JS.
        assertEquals("33 JS", lastOp().type + " " + lastOp().note.split(" ")[0]);

        // btn_no prints the receipt into HTMLTEXT.
        button(R.id.btn_no);
        Robolectric.buildActivity(RepViewerActivity.class, started(RepViewerActivity.class)).setup();
        assertTrue(RepViewerActivity.HTMLTEXT, RepViewerActivity.HTMLTEXT.contains("739300001"));
    }

    @Test
    public void rialTransferCreditsTheLine() {
        RialTransferActivity r = tile(R.id.imageButton8, RialTransferActivity.class);
        keys(r, R.id.txt_phone_no, "779200001");
        // Here the amount is enabled right after typing, with no query wait.
        assertTrue(r.findViewById(R.id.txt_amount).isEnabled());
        r.findViewById(R.id.rdo_ymb_num).performClick();
        ((EditText) r.findViewById(R.id.txt_amount)).setText("500");
        r.findViewById(R.id.btn_transfer).performClick();
        confirmPaid(r);
        // 300 plus the 500 transferred is 800.
        assertEquals(new BigDecimal("800"), due("005", "779200001"));
        assertEquals("RMBT", lastOp().type);
        // The number field is enabled again after the transfer.
        assertTrue(r.findViewById(R.id.txt_phone_no).isEnabled());
    }

    @Test
    public void cardChargingSendsThePickedCard() {
        home("1001", "1234");
        // TITLE is static and must be set before the build, which has no intent.
        ChargingActivity.TITLE = "Cards";
        ChargingActivity c = Robolectric.buildActivity(ChargingActivity.class).setup().get();
        keys(c, R.id.txt_phone_no, "779200001");
        ViewGroup cards = c.findViewById(R.id.table_card);
        waitFor(() -> cards.getChildCount() > 0);
        // The due before charging is 300.
        assertEquals("300", text(c, R.id.lbl_data1));
        cards.getChildAt(0).findViewById(R.id.btn_card_b).performClick();
        // The card is confirmed with the add-offer prompt and a question mark.
        assertEquals(c.getString(R.string.act_addoffer_alert) + c.getString(R.string.act_qMark), dialogMessage());
        button(R.id.btn_yes);
        message(c.getString(R.string.success_proc));
        assertEquals(new BigDecimal("48000"), server.balance("1001"));
        // The card's 2000 leaves the balance at 48000 and raises the due from 300 to 2300.
        assertEquals(new BigDecimal("2300"), due("005", "779200001"));
        assertEquals("AddSFOffer", lastOp().note.split(" ")[0]);
    }

    @Test
    public void amountAndConfirmDialogsReportToTheirListeners() {
        List<String> heard = new ArrayList<>();
        List<String> mins = server.state().syncRows("SERVICEMINIMUMS");
        // The loan amount is raised to 150 before login, so the sync applies it and the confirm
        // dialog adds it.
        mins.set(mins.indexOf("PrepaidLoanAmount!!122"), "PrepaidLoanAmount!!150");
        server.state().putSyncRows("SERVICEMINIMUMS", mins);
        home("1001", "1234");
        PaymentActivity.PhoneNo = "779200001";
        // The number and the listener are static and set before the build, which has no intent.
        PaymentActivity.DoPayment((ok, amt, def) -> heard.add(ok + " " + amt + " " + def));
        PaymentActivity p = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        ((EditText) p.findViewById(R.id.txt_amount)).setText("1000");
        // With no fee, the cost equals the 1000 typed.
        assertEquals("1000", text(p, R.id.txt_cost_val));
        p.findViewById(R.id.btn_dotransfer).performClick();

        ConfirmActivity.ConfirmSelected((ok, value, pay, offer) -> heard.add(ok + " " + value + " " + pay + " " + offer));
        // ConfirmActivity reads these statics when built, so they must be set first.
        ConfirmActivity.REMAINAMOUNT = 0;
        ConfirmActivity.OFFERAMOUNT = 500;
        ConfirmActivity.isOfferEnabled = ConfirmActivity.isOfferChecked = true;
        ConfirmActivity.isLoanEnabled = ConfirmActivity.isLoanChecked = true;
        ConfirmActivity c = Robolectric.buildActivity(ConfirmActivity.class).setup().get();
        // 500 offer plus 150 loan with 0 remaining gives 650.0.
        assertEquals("650.0", text(c, R.id.txt_payamount)); // the offer and the configured loan
        c.findViewById(R.id.btn_confirm).performClick();
        // Lets the delayed main-looper work run so both listeners are called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The amount dialog reports first, then the confirm dialog with the pay amount and the
        // offer.
        assertEquals(Arrays.asList("true 1000 false", "true 650.0 true 500.0"), heard);
        // Each dialog finishes itself after reporting.
        assertTrue(p.isFinishing() && c.isFinishing());
    }

    @Test
    public void eachScreenRefusesItsMistakes() {
        MainActivity m = home("1001", "1234");
        // One login serves all screens: each tile click starts a screen that is built from its
        // intent.
        ViewGroup tiles = (ViewGroup) ((ViewGroup) m.findViewById(R.id.tableView1)).getChildAt(0);

        tiles.findViewById(R.id.imageButton5).performClick();
        TelePaymentActivity t = Robolectric.buildActivity(TelePaymentActivity.class, started(TelePaymentActivity.class)).setup().get();
        // A four-digit landline number is refused on query.
        keys(t, R.id.txt_phoneno, "0140");
        t.findViewById(R.id.btn_query).performClick();
        message(t.getString(R.string.act_wrong_phone));

        tiles.findViewById(R.id.imageButton6).performClick();
        ServiceActivity s = Robolectric.buildActivity(ServiceActivity.class, started(ServiceActivity.class)).setup().get();
        waitFor(() -> s.findViewById(R.id.btn_power) != null);
        s.findViewById(R.id.btn_power).performClick();
        SrvPaymentActivity e = Robolectric.buildActivity(SrvPaymentActivity.class, started(SrvPaymentActivity.class)).setup().get();
        ((EditText) e.findViewById(R.id.txt_phoneno)).setText("10");
        e.findViewById(R.id.btn_query).performClick();
        message(e.getString(R.string.act_wrong_service_no));

        tiles.findViewById(R.id.imageButton7).performClick();
        FawryActivity f = Robolectric.buildActivity(FawryActivity.class, started(FawryActivity.class)).setup().get();
        keys(f, R.id.txt_phoneno, "779300001");
        waitFor(() -> f.findViewById(R.id.txt_amount).isEnabled());
        ((EditText) f.findViewById(R.id.txt_amount)).setText("500");
        f.findViewById(R.id.btn_payment).performClick();
        // 500 is below what the screen takes, and the alert names 1000.
        assertEquals(f.getString(R.string.act_transfer_alert).replace("XXXX", "1000"), dialogMessage());

        tiles.findViewById(R.id.imageButton8).performClick();
        RialTransferActivity r = Robolectric.buildActivity(RialTransferActivity.class, started(RialTransferActivity.class)).setup().get();
        ((EditText) r.findViewById(R.id.txt_phone_no)).setText("731234567"); // a whole number at once stays
        assertEquals("731234567", text(r, R.id.txt_phone_no));
        ((EditText) r.findViewById(R.id.txt_amount)).setText("50");
        r.findViewById(R.id.btn_transfer).performClick();
        // With no number type chosen, the type message shows.
        assertEquals(r.getString(R.string.act_num_type_incorrect), dialogMessage());
        r.findViewById(R.id.rdo_ymb_num).performClick();
        r.findViewById(R.id.btn_transfer).performClick();
        // Once the type is chosen, 50 brings the transfer alert with 100.
        assertEquals(r.getString(R.string.act_transfer_alert).replace("XXXX", "100"), dialogMessage());
        // None of these refusals reached the server.
        assertTrue(server.state().operations.isEmpty());
    }
}

/*
 * Checks the report, history, application and local-log screens of a logged-in agent against
 * entries seeded on the test server. Each test seeds server state and reaches the home screen with
 * `home`. It opens screens through the navigation drawer with `drawer`, then drives row action
 * sheets with `click` and follow-up screens built from `started`. Results are read back from table
 * rows, from the static HTML the report viewer holds, or from jobs recorded by the `Print` shadow
 * of the print manager. The static `pickUser` helper picks an entry in the user list that the
 * filter screens open.
 */
package com.fenrirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ReportsTest extends ServerTest {

    /** Opens a drawer item of the screen and returns the screen it starts. */
    static <T extends Activity> T drawer(Activity a, int item, Class<T> screen) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Waits, through `started`, until the menu action has actually fired the screen's Intent,
        // then builds the screen from that Intent.
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    /** Clicks the view showing exactly this text (action sheet buttons). */
    static void click(Activity a, String text) {
        // Idling first lets a just-opened dialog or sheet attach its views. Idling again after the
        // click lets the handlers it posts run before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no " + text);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        // Depth-first search in child order: the first view whose text matches exactly is
        // returned, and null means no match anywhere under `v`.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static int rows(Activity a) {
        // Counts children of the screen's table, which holds one child per listed entry.
        return ((TableLayout) a.findViewById(R.id.tableView)).getChildCount();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void set(DatePicker p, Calendar c) {
        // `Calendar.MONTH` is zero-based, as `updateDate` expects, so the two stay consistent
        // without adding one.
        p.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    @Config(shadows = Print.class)
    public void reportsShowTheStatementAndTheFilteredDetailsAndPrint() {
        // The job list is static, so jobs from an earlier test in the same JVM would otherwise
        // remain in it.
        Print.jobs.clear();
        server.state().seed("op|1001|005|771234567|1500|1500|1|");
        server.state().seed("op|1001|001|01234567|2300|2300|1|");
        MainActivity m = home("1001", "1234");
        ReportActivity r = drawer(m, 4, ReportActivity.class);

        r.findViewById(R.id.btn_total_rep).performClick();
        // This viewer instance stays in use to print at the end, after the detailed report has
        // replaced the static HTML.
        RepViewerActivity v = Robolectric.buildActivity(RepViewerActivity.class, started(RepViewerActivity.class)).setup().get();
        String html = RepViewerActivity.HTMLTEXT;
        // The statement must hold the logo tag, both seeded amounts (1500 and 2300) and the
        // server's current balance for 1001.
        assertTrue(html, html.contains("<img  alt=\"logo\" />") && html.contains("1500") && html.contains("2300")
                && html.contains(server.balance("1001").toPlainString()));
        assertEquals(((TextView) r.findViewById(R.id.btn_total_rep)).getText().toString(), RepViewerActivity.TITLE);

        // Detailed: today, Landline only (TransId 11).
        r.findViewById(R.id.btn_detail_rep).performClick();
        // Both ends of the period are set to today, so only today's entries qualify.
        PickerActivity p = Robolectric.buildActivity(PickerActivity.class, started(PickerActivity.class)).setup().get();
        Calendar day = Calendar.getInstance();
        set(p.findViewById(R.id.picker_date), day);
        set(p.findViewById(R.id.picker_to_date), day);
        EditSpinner trans = p.findViewById(R.id.spnr_transaction);
        for (int i = 0; i < trans.getAdapter().getCount(); i++) {
            // Selects the entry whose value is "11", the transaction type named in the comment
            // above. If several entries carry that value, the last one wins.
            if (((NameValue) trans.getAdapter().getItem(i)).getValue().equals("11")) trans.selectItem(i);
        }
        p.findViewById(R.id.btn_setdate).performClick();
        // The Intent is not needed; the call just waits until the viewer has been started again,
        // which refreshes `HTMLTEXT`.
        started(RepViewerActivity.class);
        html = RepViewerActivity.HTMLTEXT;
        // Only the 01234567 entry passes the filter, so 771234567 must be absent.
        assertTrue(html, html.contains("01234567") && html.contains("2300") && !html.contains("771234567"));

        v.findViewById(R.id.btn_print).performClick();
        // Exactly one job, named after the app plus " Print Test", means the print button reached
        // the print manager once.
        assertEquals(Arrays.asList(v.getString(R.string.app_name) + " Print Test"), Print.jobs);
    }

    /** Android's print manager as far as the viewer uses it: records the jobs sent to it. */
    @Implements(PrintManager.class)
    public static class Print {
        /**
         * Static because Robolectric creates shadow instances itself, so the test can only reach
         * the jobs through shared state.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            // Returning null is enough here, since the caller's use of the returned job is never
            // reached by these assertions.
            return null;
        }
    }

    @Test
    public void historyShowsDetailsPrintsTheReceiptAndFiltersByUserAndType() {
        server.state().seed("op|1001|005|771234567|1500|1500|1|");
        server.state().seed("op|1001|001|01234567|2300|2300|3|");
        server.state().seed("op|2001|005|775550000|700|700|1|");
        server.state().seed("op|2001|001|01999999|400|400|1|");
        MainActivity m = home("1001", "1234");
        OperationActivity o = drawer(m, 2, OperationActivity.class);
        // Of the four seeded entries, 1001 sees only its own two. Operation numbers follow seeding
        // order, 1 to 4.
        waitFor(() -> rows(o) == 2);
        TableLayout t = o.findViewById(R.id.tableView);
        // The newest entry comes first, so the top row is operation 2 and row 1 is operation 1
        // (771234567, 1500).
        assertEquals(o.getString(R.string.lyt_opr_no) + " 2", text(t.getChildAt(0), R.id.txt_opr_no));

        // Tapping a row opens its action sheet, whose buttons `click` finds by their text.
        t.getChildAt(1).performClick();
        click(o, o.getString(R.string.act_oper_details));
        OperDetailsActivity d = Robolectric.buildActivity(OperDetailsActivity.class, started(OperDetailsActivity.class)).setup().get();
        assertEquals(o.getString(R.string.lyt_opr_no_title) + " 771234567", text(d.getWindow().getDecorView(), R.id.txt_opr_subscriber_no));
        assertEquals(o.getString(R.string.act_is_amount) + " 1500 " + o.getString(R.string.act_rial),
                text(d.getWindow().getDecorView(), R.id.txt_opr_amount));

        t.getChildAt(1).performClick();
        click(o, o.getString(R.string.act_oper_print));
        // Waits for the receipt viewer, after which `HTMLTEXT` holds operation 1's receipt.
        started(RepViewerActivity.class);
        assertTrue(RepViewerActivity.HTMLTEXT, RepViewerActivity.HTMLTEXT.contains("771234567"));

        // Filter: the sub-user 2001, landline payments (TransId 11).
        o.findViewById(R.id.btn_filter).performClick();
        PickerOperActivity p = Robolectric.buildActivity(PickerOperActivity.class, started(PickerOperActivity.class)).setup().get();
        // The search button opens the user list, which `pickUser` then builds and reads.
        p.findViewById(R.id.btn_search).performClick();
        pickUser(server.state().name("2001"));
        EditSpinner trans = p.findViewById(R.id.spnr_transaction);
        for (int i = 0; i < trans.getAdapter().getCount(); i++) {
            if (((NameValue) trans.getAdapter().getItem(i)).getValue().equals("11")) trans.selectItem(i);
        }
        p.findViewById(R.id.btn_setdate).performClick();
        // Sub-user 2001 with type "11" leaves only the fourth seeded entry, 01999999, hence the
        // single row ending in " 4".
        waitFor(() -> rows(o) == 1 && text(t.getChildAt(0), R.id.txt_opr_no).endsWith(" 4"));
        assertEquals(server.state().name("2001"), ((TextView) o.findViewById(R.id.lbl_user_name)).getText().toString());
    }

    @Test
    public void historyPagesByTheLastOperationNumber() {
        // Twelve entries for 1001. `i % 10` makes the subscriber numbers 771234560 to 771234569,
        // then 771234560 and 771234561 again.
        for (int i = 0; i < 12; i++) server.state().seed("op|1001|005|77123456" + (i % 10) + "|100|100|1|");
        MainActivity m = home("1001", "1234");
        OperationActivity o = drawer(m, 2, OperationActivity.class);
        // The first page stops at ten rows.
        waitFor(() -> rows(o) == 10);
        o.findViewById(R.id.fab_action_refresh).performClick();
        // Refresh asks for the page after the last shown operation number, adding the remaining
        // two.
        waitFor(() -> rows(o) == 12);
        TableLayout t = o.findViewById(R.id.tableView);
        // With newest first, the last of the twelve rows (index 11) is operation 1.
        assertEquals(o.getString(R.string.lyt_opr_no) + " 1", text(t.getChildAt(11), R.id.txt_opr_no));
    }

    static final String SIM = "|1|89967000000000000";

    @Test
    public void applicationsShowDetailsPrintTheReceiptAndFilterByUser() {
        // Each application seed ends with this shared prefix plus a three-digit suffix, giving the
        // full subscriber number shown in details.
        server.state().seed("app|1001|1|40|D100|P200" + SIM + "001|1|0");
        server.state().seed("app|1001|3|42|D101|P201" + SIM + "002|2|4400");
        server.state().seed("app|2001|1|40|D102|P202" + SIM + "003|1|0");
        MainActivity m = home("1001", "1234");
        OperationAppActivity o = drawer(m, 3, OperationAppActivity.class);
        // Applications are numbered from 5001 in seeding order, so 1001's are 5001 and 5002, and
        // 2001's is 5003.
        waitFor(() -> rows(o) == 2);
        TableLayout t = o.findViewById(R.id.tableView);
        assertEquals(o.getString(R.string.lyt_opr_no) + " 5002", text(t.getChildAt(0), R.id.txt_opr_no));

        t.getChildAt(1).performClick();
        click(o, o.getString(R.string.act_oper_details));
        OperDetailsActivity d = Robolectric.buildActivity(OperDetailsActivity.class, started(OperDetailsActivity.class)).setup().get();
        // Row 1 is application 5001, whose subscriber number is `SIM`'s digits followed by 001.
        assertEquals(o.getString(R.string.lyt_opr_no_title) + " 89967000000000000001",
                text(d.getWindow().getDecorView(), R.id.txt_opr_subscriber_no));
        assertEquals(o.getString(R.string.act_is_amount) + " 1550 " + o.getString(R.string.act_rial),
                text(d.getWindow().getDecorView(), R.id.txt_opr_amount));

        t.getChildAt(1).performClick();
        click(o, o.getString(R.string.act_oper_print));
        started(RepViewerActivity.class);
        // The receipt identifies the application by its number 5001 and carries its seeded value
        // P200.
        assertTrue(RepViewerActivity.HTMLTEXT, RepViewerActivity.HTMLTEXT.contains("5001") && RepViewerActivity.HTMLTEXT.contains("P200"));

        o.findViewById(R.id.btn_filter).performClick();
        pickUser(server.state().name("2001"));
        // The application screen needs an explicit refresh after the user is picked for the filter
        // to apply.
        o.findViewById(R.id.action_bar_refresh).performClick();
        // Only 2001's application 5003 remains.
        waitFor(() -> rows(o) == 1 && text(t.getChildAt(0), R.id.txt_opr_no).endsWith(" 5003"));
    }

    /** Picks the user shown with this name in the user list the app has just opened. */
    static void pickUser(String name) {
        // The filter screen has already fired the list's Intent, so `started` finds it here.
        UserListActivity u = Robolectric.buildActivity(UserListActivity.class, started(UserListActivity.class)).setup().get();
        android.widget.ListView lv = u.findViewById(R.id.listView);
        // One-element array because the lambda can only capture effectively final locals.
        int[] at = {-1};
        waitFor(() -> {
            // The adapter may still be null while the list loads, so the loop just retries on the
            // next pass. When several rows match, the last match is used.
            for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
                if (find(lv.getAdapter().getView(i, null, lv), name) != null) at[0] = i;
            }
            return at[0] >= 0;
        });
        // A null view is accepted, and position and id are both the matched index.
        lv.performItemClick(null, at[0], at[0]);
    }

    @Test
    public void mistakesAreRefusedWithTheirMessages() {
        // Only one operation and one application are seeded. They are the entries that the comment
        // further down calls failed and withdrawn.
        server.state().seed("op|1001|001|01234567|2300|2300|3|");
        server.state().seed("app|1001|3|42|D101|P201" + SIM + "002|2|4400");
        MainActivity m = home("1001", "1234");

        // An end date before the start date.
        ReportActivity r = drawer(m, 4, ReportActivity.class);
        r.findViewById(R.id.btn_detail_rep).performClick();
        PickerActivity p = Robolectric.buildActivity(PickerActivity.class, started(PickerActivity.class)).setup().get();
        Calendar day = Calendar.getInstance();
        set(p.findViewById(R.id.picker_to_date), day);
        // The start date is moved to tomorrow while the end date stays today, making the period
        // run backwards.
        day.add(Calendar.DAY_OF_MONTH, 1);
        set(p.findViewById(R.id.picker_date), day);
        p.findViewById(R.id.btn_setdate).performClick();
        assertEquals(p.getString(R.string.incorrect_period_1), dialogMessage());
        // The picker stays open after refusing the period so it can be corrected.
        assertFalse(p.isFinishing());

        // A failed operation and a withdrawn application have no receipt to print.
        for (Class<? extends Activity> screen : Arrays.asList(OperationActivity.class, OperationAppActivity.class)) {
            // Drawer item 2 opens the operation history, 3 the applications.
            Activity o = drawer(m, screen == OperationActivity.class ? 2 : 3, screen);
            waitFor(() -> rows(o) > 0);
            ((TableLayout) o.findViewById(R.id.tableView)).getChildAt(0).performClick();
            click(o, o.getString(R.string.act_oper_details));
            // Drains the details screen's Intent so the next tap on the row starts from a clean
            // queue.
            started(OperDetailsActivity.class);
            ((TableLayout) o.findViewById(R.id.tableView)).getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The second sheet is checked only for the missing print button.
            assertEquals(null, find(o.getWindow().getDecorView(), o.getString(R.string.act_oper_print)));
        }
    }

    @Test
    public void paymentsAreLoggedAndTheLogListsAndDeletesThem() {
        MainActivity m = home("1001", "1234");
        ((ViewGroup) m.findViewById(R.id.tableView1)).findViewById(R.id.imageButton1).performClick();
        MobilePaymentActivity pay = Robolectric.buildActivity(MobilePaymentActivity.class, started(MobilePaymentActivity.class)).setup().get();
        // Digits are appended one at a time so the field's change handling runs for each
        // keystroke, as it would with typing.
        for (char c : "779200001".toCharArray()) ((EditText) pay.findViewById(R.id.txt_phoneno)).append(String.valueOf(c));
        // The amount is entered only after the app has disabled the phone field.
        waitFor(() -> !pay.findViewById(R.id.txt_phoneno).isEnabled());
        ((EditText) pay.findViewById(R.id.txt_amount)).setText("500");
        pay.findViewById(R.id.btn_payment).performClick();
        // Confirms the payment in the confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // The payment is done once it appears in the device's local operation log.
        waitFor(() -> !new DBHelper(pay).GetLocatOperation().isEmpty());
        // An English locale keeps the digits of the expected date in ASCII, matching the row text.
        String today = new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.ENGLISH).format(new java.util.Date());

        // The server's history has it too, with its amount, status and date.
        OperationActivity h = drawer(m, 2, OperationActivity.class);
        waitFor(() -> rows(h) == 1);
        View op = ((TableLayout) h.findViewById(R.id.tableView)).getChildAt(0);
        assertEquals(h.getString(R.string.act_is_amount) + " 500 " + h.getString(R.string.act_rial), text(op, R.id.txt_opr_amount));
        // The status must include the expected Arabic word, and the date must end with today's
        // day-month-year.
        assertTrue(text(op, R.id.txt_opr_status).contains("نجاح") && text(op, R.id.txt_opr_date).endsWith(today));

        // Drawer item 13 opens the local operation log from the home screen.
        OperationLogActivity l = drawer(m, 13, OperationLogActivity.class);
        waitFor(() -> rows(l) == 1);
        View row = ((TableLayout) l.findViewById(R.id.tableView)).getChildAt(0);
        assertEquals(l.getString(R.string.ac_oper_type1), text(row, R.id.txt_opr_type));
        assertEquals(l.getString(R.string.act_is_amount) + " 500 " + l.getString(R.string.act_rial), text(row, R.id.txt_opr_amount));
        assertEquals(l.getString(R.string.lyt_opr_no_title) + " 779200001", text(row, R.id.txt_opr_subscriber_no));
        assertEquals(l.getString(R.string.act_status) + " " + l.getString(R.string.act_done), text(row, R.id.txt_opr_status));
        assertTrue(text(row, R.id.txt_opr_date), text(row, R.id.txt_opr_date).endsWith(today));

        // Continue has no further page to add.
        l.findViewById(R.id.fab_action_refresh).performClick();
        // With a condition that is already true, each `waitFor` only idles the main looper once.
        // This gives the refresh twenty passes to add a page that must not come.
        for (int i = 0; i < 20; i++) waitFor(() -> true);
        assertEquals(1, rows(l));

        row.performClick();
        click(l, l.getString(R.string.act_delete_operation));
        // Answering no must keep the entry.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        assertEquals(1, rows(l));
        row.performClick();
        click(l, l.getString(R.string.act_delete_operation));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        waitFor(() -> rows(l) == 0);
        // After deletion the local log reads back as an empty string.
        assertEquals("", new DBHelper(l).GetLocatOperation());

        // The other screens' drawer opens the log too.
        ReportActivity r = drawer(m, 4, ReportActivity.class);
        // From the report screen, the log sits at drawer item 11 rather than 13.
        drawer(r, 11, OperationLogActivity.class);
    }

    @Test
    public void singleDatePickerHandsBackTheChosenDateOrTheCancel() {
        List<String> got = new ArrayList<>();
        // The listener and `Tag` are static, so they must be set before the picker is built; both
        // later picker instances report to them.
        PickerOprationActivity.DateSelected(new DatePickeristener() {
            @Override
            public void DateSelected(boolean action, String date, String tag) {
                got.add(action + " " + date + " " + tag);
            }

            @Override
            public void DidCancel() {
                got.add("cancel");
            }
        });
        PickerOprationActivity.Tag = "from";
        PickerOprationActivity p = Robolectric.buildActivity(PickerOprationActivity.class).setup().get();
        ((DatePicker) p.findViewById(R.id.picker_date)).updateDate(2026, 2, 5);
        p.findViewById(R.id.btn_ok).performClick();
        Robolectric.buildActivity(PickerOprationActivity.class).setup().get().onBackPressed();
        // Month index 2 comes back as "03", so the text is one-based and zero-padded. The second
        // picker, closed with back, reports only a cancel.
        assertEquals(Arrays.asList("true 2026-03-05 from", "cancel"), got);
    }
}

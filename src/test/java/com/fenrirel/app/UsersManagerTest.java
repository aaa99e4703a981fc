/*
 * Drives the manager's sub-user screens through Robolectric and checks each result both on screen
 * and in the `server` and `users()` records. The screens covered are the user list with its filter
 * and row actions, the add-user form, the balance transfer and the refusals of bad input. Each
 * step opens a screen from the manager menu, types into fields and clicks. It then waits with
 * `waitFor` or `settle` for the background calls to finish before asserting. The balances assumed
 * in the assertions are 50000 for manager 1001 and 3000 for sub-user 2001.
 */
package com.fenrirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.List;

import stubs.server.ServerState;

public class UsersManagerTest extends UsersBaseTest {

    @Test
    public void usersListFiltersAndActsOnASubUser() {
        // Binding 2001 to another device gives the later release-device action something to clear,
        // so its result can be checked as "".
        server.state().setDevice("2001", "OTHER-PHONE");
        mgr_UsersActivity u = open(mgr_UsersActivity.class, manager(R.id.btn_users));
        TableLayout table = u.findViewById(R.id.tableUsers);
        waitFor(() -> table.getChildCount() == 2);
        assertTrue(text(table.getChildAt(1), R.id.txt_user_status).endsWith(u.getString(R.string.act_inactive_status)));
        u.findViewById(R.id.btn_startquery).performClick();
        // Reloading must replace the rows, not add to them: the button comes back enabled and the
        // table still holds exactly two rows.
        waitFor(() -> u.findViewById(R.id.btn_startquery).isEnabled() && table.getChildCount() == 2);

        u.findViewById(R.id.btn_startfind).performClick();
        FilterActivity f = open(FilterActivity.class, started(FilterActivity.class));
        type(f, R.id.txt_fusername, "branch");
        f.findViewById(R.id.btn_dotransfer).performClick();
        // The filter screen's result only reaches the list once pending work has run, so the table
        // is checked after settling.
        settle();
        waitFor(() -> table.getChildCount() == 1);
        View row = table.getChildAt(0);
        assertEquals("2001", text(row, R.id.txt_user_id));

        row.performClick();
        sheet(u, R.string.act_trasfer_money);
        TransferActivity t = open(TransferActivity.class, started(TransferActivity.class));
        type(t, R.id.txt_amount, "1500");
        // The transfer runs from the sheet action: 50000 - 1500 = 48500 for 1001 and 3000 + 1500 =
        // 4500 for 2001.
        alert(() -> { t.findViewById(R.id.btn_dotransfer).performClick(); settle(); });
        assertEquals(u.getString(R.string.success_proc), yes());
        assertEquals(new BigDecimal("48500"), server.balance("1001"));
        assertEquals(new BigDecimal("4500"), server.balance("2001"));
        // The same row view is updated in place, and the balance is rendered as a decimal number,
        // giving "4500.0".
        assertEquals(u.getString(R.string.lyt_balance) + " 4500.0 " + u.getString(R.string.act_rial), text(row, R.id.txt_user_bal));

        row.performClick();
        sheet(u, R.string.act_call_user);
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("tel:775678901", call.getDataString());

        row.performClick();
        sheet(u, R.string.act_change_user_pwd);
        ClientPassActivity c = open(ClientPassActivity.class, started(ClientPassActivity.class));
        type(c, R.id.txt_client_new_pass, "branch2024");
        type(c, R.id.txt_client_conf_pass, "branch2024");
        alert(() -> { c.findViewById(R.id.btn_dochange).performClick(); settle(); });
        assertEquals(u.getString(R.string.success_proc), yes());
        assertEquals("branch2024", server.pin("2001"));

        row.performClick();
        alert(() -> sheet(u, R.string.act_stop_user_account));
        assertEquals(u.getString(R.string.success_proc), yes());
        // Stopping the account stores status "2" for the user, and the row's status text switches
        // to the inactive label.
        assertEquals("2", users().status("2001"));
        assertTrue(text(row, R.id.txt_user_status).endsWith(u.getString(R.string.act_inactive_status)));

        row.performClick();
        alert(() -> sheet(u, R.string.lyt_relase_device));
        assertEquals(u.getString(R.string.success_proc), yes());
        assertEquals("", server.device("2001"));

        // The balance is changed on the server behind the app's back, so only a real fetch by the
        // refresh action can show 7777.
        server.state().setBalance("2001", new BigDecimal("7777"));
        row.performClick();
        sheet(u, R.string.act_refresh);
        waitFor(() -> text(row, R.id.txt_user_bal).contains("7777"));

        // The stopped sub-user registers this phone, but its login is refused.
        logIn(register("2001", "branch2024"), "branch2024", false);
        waitFor(() -> "This user is stopped".equals(dialogMessage()));
    }

    private static void fillUser(mgr_UserActivity a, String id, String name, String pwd, String conf, String bal) {
        type(a, R.id.txt_userId, id);
        type(a, R.id.txt_userName, name);
        type(a, R.id.txt_userPassword, pwd);
        type(a, R.id.txt_confirmPWD, conf);
        type(a, R.id.txt_userMobile, "777000111");
        type(a, R.id.txt_openBalance, bal);
        type(a, R.id.txt_userpostFees, "5");
    }

    @Test
    public void addsTwoSubUsersAndTheFirstLogsInWithItsOwnPassword() {
        // USERS is static and outlives a single test, so it is cleared before the screen opens.
        WebAPIAsync.USERS = null;
        mgr_UserActivity a = open(mgr_UserActivity.class, manager(R.id.btn_user));
        picker(3);
        fillUser(a, "3001", "Nour Market Two", "market3001", "market3001", "2000");
        alert(() -> a.findViewById(R.id.btn_post).performClick());
        assertEquals(a.getString(R.string.success_proc), yes());
        picker(4);
        // Each new sub-user's opening balance comes out of the manager: 50000 - 2000 = 48000. The
        // app's cached USERBAL string follows the new value.
        assertEquals(new BigDecimal("48000"), server.balance("1001"));
        assertEquals("48000", WebAPIAsync.USERBAL);
        assertEquals(new BigDecimal("2000"), server.balance("3001"));
        // The new user is recorded under the logged-in manager, and its fee is the "5" typed by
        // `fillUser`.
        assertEquals("1001", users().parent("3001"));
        assertEquals("5", users().fees("3001"));

        a.findViewById(R.id.btn_reset).performClick();
        // Reset must reopen the id field and the post button so a second user can be entered on
        // the same screen.
        assertTrue(a.findViewById(R.id.txt_userId).isEnabled() && a.findViewById(R.id.btn_post).isEnabled());
        fillUser(a, "3002", "Nour Market Three", "market3002", "market3002", "1000");
        alert(() -> a.findViewById(R.id.btn_post).performClick());
        assertEquals(a.getString(R.string.success_proc), yes());
        assertEquals(new BigDecimal("1000"), server.balance("3002"));
        // After the second user: 48000 - 1000 = 47000.
        assertEquals(new BigDecimal("47000"), server.balance("1001"));

        // Logging in as the new user on this phone binds that user to this device's ESN and makes
        // it the current USERID.
        MainActivity m = home("3001", "market3001");
        assertEquals(Crypto.getDeviceESN(m), server.device("3001"));
        assertEquals("3001", WebAPIAsync.USERID);
    }

    @Test
    public void transferLooksTheRecipientUpAndMovesTheBalance() {
        mgr_TransferActivity t = open(mgr_TransferActivity.class, manager(R.id.btn_transfer));
        type(t, R.id.txt_user_id, "2001");
        t.findViewById(R.id.btn_query).performClick();
        waitFor(() -> text(t.getWindow().getDecorView(), R.id.lbl_username).equals("Nour Store Branch"));
        assertEquals("3000", text(t.getWindow().getDecorView(), R.id.lbl_userbal));
        // After a successful lookup the id field is locked, so the transfer can only go to the
        // user whose name and balance are shown.
        assertFalse(t.findViewById(R.id.txt_user_id).isEnabled());

        type(t, R.id.txt_amount, "1000");
        type(t, R.id.txt_notes, "weekly float");
        alert(() -> t.findViewById(R.id.btn_transfer).performClick());
        assertEquals(t.getString(R.string.success_proc), yes());
        assertEquals(new BigDecimal("49000"), server.balance("1001"));
        assertEquals(new BigDecimal("4000"), server.balance("2001"));
        List<ServerState.Operation> ops = server.state().operations;
        ServerState.Operation op = ops.get(ops.size() - 1);
        // The newest operation log entry records sender, type, recipient, amount and note, joined
        // here with spaces for one comparison.
        assertEquals("1001 TransBal 2001 1000 weekly float", op.agentId + " " + op.type + " " + op.number + " " + op.amount + " " + op.note);
        // After the transfer the screen re-reads the recipient: 3000 + 1000 = 4000. The manager's
        // own balance shows 50000 - 1000 = 49000.
        waitFor(() -> text(t.getWindow().getDecorView(), R.id.lbl_userbal).equals("4000"));
        assertTrue(((TextView) t.findViewById(R.id.lbl_balance)).getText().toString().contains("49000"));
    }

    @Test
    public void mistakesAreRefusedWithTheirMessages() {
        // `manager()` runs first so the app's database file exists. `OPEN_READWRITE` without
        // `CREATE_IF_NECESSARY` does not create one.
        Intent transfer = manager(R.id.btn_transfer);
        String db = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/row/idata.sqlite";
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READWRITE)) {
            d.execSQL("DELETE FROM SysParams WHERE OID=?", new Object[]{"MinimumBalanceTransferAmount"});
        }
        mgr_TransferActivity t = open(mgr_TransferActivity.class, transfer);
        // Even with the MinimumBalanceTransferAmount row deleted, the screen shows 1000 as the
        // minimum and enforces it, as the 500 refusal below shows.
        assertTrue(((TextView) t.findViewById(R.id.txt_amount)).getHint().toString().contains("1000"));
        type(t, R.id.txt_user_id, "1002");
        // 1002 is refused by the server with its own message. The id field stays editable and the
        // transfer button stays off, so no transfer can follow a failed lookup.
        assertEquals("(109): Access DENIED: not your user", alert(() -> t.findViewById(R.id.btn_query).performClick()));
        assertTrue(t.findViewById(R.id.txt_user_id).isEnabled());
        assertFalse(t.findViewById(R.id.btn_transfer).isEnabled());
        type(t, R.id.txt_user_id, "2001");
        t.findViewById(R.id.btn_query).performClick();
        waitFor(() -> t.findViewById(R.id.btn_transfer).isEnabled());
        type(t, R.id.txt_amount, "500");
        // The refusal text is the resource message with XXXX replaced by the minimum, 1000.
        assertEquals(t.getString(R.string.act_transfer_alert).replace("XXXX", "1000"),
                alert(() -> t.findViewById(R.id.btn_transfer).performClick()));

        // Further screens are opened from a fresh manager-screen Intent, without logging in again.
        Intent managerScreen = new Intent(t, ManagerActivity.class);
        mgr_UserActivity a = open(mgr_UserActivity.class, press(managerScreen, R.id.btn_user));
        fillUser(a, "3001", "Nour Market Two", "market3001", "market3002", "2000");
        // Mismatched password and confirmation are refused before anything is posted.
        assertEquals(a.getString(R.string.act_passworderror), alert(() -> a.findViewById(R.id.btn_post).performClick()));
        fillUser(a, "3001", "Nour", "market3001", "market3001", "2000");
        assertEquals(a.getString(R.string.act_incorrect_name), alert(() -> a.findViewById(R.id.btn_post).performClick()));
        fillUser(a, "2001", "Nour Market Two", "market3001", "market3001", "2000");
        alert(() -> a.findViewById(R.id.btn_post).performClick());
        // A taken id is refused by the server. The form stays editable and 1001 keeps 50000, so a
        // failed post moves no balance.
        assertEquals("(111): The user id 2001 is taken", yes());
        assertTrue(a.findViewById(R.id.txt_userId).isEnabled() && a.findViewById(R.id.btn_post).isEnabled());
        assertEquals(new BigDecimal("50000"), server.balance("1001"));

        mgr_UsersActivity u = open(mgr_UsersActivity.class, press(managerScreen, R.id.btn_users));
        TableLayout table = u.findViewById(R.id.tableUsers);
        waitFor(() -> table.getChildCount() == 2);
        u.findViewById(R.id.btn_startfind).performClick();
        FilterActivity f = open(FilterActivity.class, started(FilterActivity.class));
        type(f, R.id.txt_fusername, "nobody");
        f.findViewById(R.id.btn_dotransfer).performClick();
        settle();
        // An empty filter result must still empty the table and dismiss every progress dialog, not
        // leave one spinning.
        waitFor(() -> table.getChildCount() == 0);
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
    }
}

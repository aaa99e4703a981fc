/*
 * Logs users in against the server's accounts and checks what login brings. That covers the
 * balance, type and name stored in WebAPIAsync, a kept or forgotten pin, a forced pin change, and
 * notices shown at login. savedPin opens a fresh login screen from launch() and reports the pin it
 * prefilled. It adds the prefix "ticked " when the save box is checked, so "" means nothing was
 * kept. register and logIn come from ServerTest.
 */
package com.fenrirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valvino.lib.WebAPIAsync;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends ServerTest {

    private static String savedPin() {
        LogInActivity l = Robolectric.buildActivity(LogInActivity.class, launch()).setup().get();
        boolean ticked = ((CheckBox) l.findViewById(R.id.chk_save_pwd)).isChecked();
        return (ticked ? "ticked " : "") + ((EditText) l.findViewById(R.id.txt_password)).getText();
    }

    @Test
    public void logsInWithTheServersDataAndKeepsTheSavedPin() {
        logIn(register("1001", "1234"), "1234", true);
        started(MainActivity.class);
        // The server's values for user 1001 land in WebAPIAsync's static fields.
        assertEquals("50000", WebAPIAsync.USERBAL);
        assertEquals("1", WebAPIAsync.USERTYPE);
        assertEquals("Nour Store", WebAPIAsync.USER_NAME);
        assertEquals("ticked 1234", savedPin());
    }

    @Test
    public void wrongPinIsRefusedAndForgetsTheSavedPin() {
        LogInActivity l = logIn(register("1001", "1234"), "9999", true);
        // A refused pin shows the access-denied dialog, and the pin saved before is cleared too.
        waitFor(() -> l.getString(R.string.act_accessdenied_alert).equals(dialogMessage()));
        assertEquals("", savedPin());
    }

    @Test
    public void forcedPasswordChangeThenTheNewPinLogsIn() {
        // User 1002 must change the pin, so this login leads to the password screen instead of
        // home.
        logIn(register("1002", "1111"), "1111", false);
        PasswordActivity p = Robolectric.buildActivity(PasswordActivity.class, started(PasswordActivity.class)).setup().get();
        EditText old = p.findViewById(R.id.txt_oldpin);
        old.setText("1111");
        EditText pin = p.findViewById(R.id.txt_newpin);
        pin.requestFocus();
        pin.setText("12345678");
        ((EditText) p.findViewById(R.id.txt_confpin)).setText("12345678");
        p.findViewById(R.id.btn_save).performClick();
        // The change needs confirming; after it, the app restarts at the splash screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        started(SplashActivity.class);
        assertEquals("12345678", server.pin("1002"));
        // The server no longer requires user 1002 to change the pin.
        assertFalse(server.state().mustChange("1002"));

        logIn(launch(), "12345678", false);
        started(MainActivity.class);
    }

    @Test
    public void loginNoticesCanBeHiddenAndStopComing() {
        Intent login = register("1003", "2222");
        logIn(login, "2222", false);
        // User 1003 has notices 7 and 12, and notices() ticks the first row, so only notice 7 is
        // hidden.
        assertEquals("7 12", notices());
        assertEquals("Amal Center", WebAPIAsync.USER_NAME);
        // Both notices are stored locally, joined by ",,".
        assertEquals(2, new DBHelper(RuntimeEnvironment.getApplication()).GetNotification().split(",,").length);
        started(MainActivity.class);
        assertFalse(rows("SELECT TransId FROM Trans").isEmpty());
        // Hiding is reported to the server in the background, so the test waits for it; notice 12,
        // left unticked, stays visible.
        waitFor(() -> server.state().noticeHidden("1003", "7"));
        assertFalse(server.state().noticeHidden("1003", "12"));

        logIn(login, "2222", false);
        // At the next login only notice 12 comes back, and ticking it now hides it too.
        assertEquals("12", notices());
        waitFor(() -> server.state().noticeHidden("1003", "12"));
    }

    /** Opens the login-time notification screen, ticks the first row and closes it; returns the ids shown. */
    private static String notices() {
        NotificationActivity n = Robolectric.buildActivity(NotificationActivity.class, started(NotificationActivity.class)).setup().get();
        ViewGroup table = n.findViewById(R.id.tableMessage);
        waitFor(() -> table.getChildCount() > 0);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < table.getChildCount(); i++) {
            // Each row's hide box carries its notice id as its tag.
            ids.append(i > 0 ? " " : "").append(table.getChildAt(i).findViewById(R.id.chk_hide).getTag());
        }
        // Ticks the first row only, then close must finish the screen.
        table.getChildAt(0).findViewById(R.id.chk_hide).performClick();
        n.findViewById(R.id.btn_close).performClick();
        assertTrue(n.isFinishing());
        return ids.toString();
    }
}

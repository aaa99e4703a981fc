/*
 * Drives the registration screen from the first launch against the test server. `open` checks that
 * the launcher routes to `RegisterActivity` and builds it, and `fill` types agent id, PIN and
 * confirmation before pressing save. The tests cover a good PIN, a PIN the server refuses, and
 * inputs refused on the device before any request.
 */
package com.fenrirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.valvino.lib.Crypto;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RegisterTest extends ServerTest {

    /**
     * Asserts the launcher's target before building it, so a device that is already registered
     * fails here rather than later.
     */
    private RegisterActivity open() {
        Intent next = launch();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
    }

    /**
     * Sets the three fields before clicking, because save reads them synchronously.
     */
    private static void fill(RegisterActivity a, String id, String pin, String conf) {
        ((EditText) a.findViewById(R.id.txt_userid)).setText(id);
        ((EditText) a.findViewById(R.id.txt_pincode)).setText(pin);
        ((EditText) a.findViewById(R.id.txt_confpin)).setText(conf);
        a.findViewById(R.id.btn_save).performClick();
    }

    @Test
    public void registersTheDeviceAndRestartsIntoLogin() {
        RegisterActivity a = open();
        // Installed before saving because a good registration ends in the app's `System.exit`.
        trapExit();
        fill(a, "1001", "1234", "1234");
        waitFor(() -> a.isFinishing());

        // The server stores this device's ESN under agent 1001 only after an accepted
        // registration.
        assertEquals(Crypto.getDeviceESN(a), server.device("1001"));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(new DBHelper(a).isRegisted());
        // A second launch now routes to login instead of registration.
        assertEquals(LogInActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void wrongPinShowsTheRefusal() {
        RegisterActivity a = open();
        fill(a, "1001", "9999", "9999");
        waitFor(() -> a.getString(R.string.act_accessdenied_alert).equals(dialogMessage()));
        // An empty device entry shows that the server stored nothing for 1001 after the refusal.
        assertEquals("", server.device("1001"));
        assertTrue(new DBHelper(a).isRegisted());
    }

    @Test
    public void unequalOrEmptyPinIsRefusedBeforeSending() {
        RegisterActivity a = open();
        fill(a, "1001", "1234", "1235");
        // No `waitFor` is needed here: mismatched PINs are refused on the click itself, without a
        // server round trip.
        assertEquals(a.getString(R.string.act_passworderror), dialogMessage());
        fill(a, "1001", "", "");
        assertEquals(a.getString(R.string.act_saveerror), dialogMessage());
        assertEquals("", server.device("1001"));
    }
}

/*
 * Walks agent 1001's settings screens against the test server. The `settings` helper registers and
 * logs the agent in, opens the system menu, presses the requested button and builds the screen
 * that button starts. One test edits the profile and reloads it from the server, the other
 * switches the language and restarts into Arabic texts.
 */
package com.fenrirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.valvino.lib.WebAPIAsync;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends ServerTest {

    /** Agent 1001 on the settings screen, then the given button of its menu; returns the screen it opens. */
    private static <T extends Activity> T settings(int button, Class<T> screen) {
        // Registration and login leave the app on a synced home screen, which the settings screens
        // rely on.
        home("1001", "1234");
        SystemActivity s = Robolectric.buildActivity(SystemActivity.class).setup().get();
        // Waits for the menu to lay out the requested button, since it may not exist right after
        // setup.
        waitFor(() -> s.findViewById(button) != null);
        s.findViewById(button).performClick();
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    @Test
    public void profileLoadsFromTheServerAndSavesTheEdits() {
        sys_ProfileActivity p = settings(R.id.btn_profile, sys_ProfileActivity.class);
        // The mobile number arriving marks the profile as loaded from the server.
        waitFor(() -> "771234567".equals(text(p, R.id.txt_mobile)));
        assertEquals("Nour Store", text(p, R.id.txt_name));
        Button save = p.findViewById(R.id.btn_save);
        // Save stays disabled until a field has been edited.
        assertFalse(save.isEnabled());

        ((EditText) p.findViewById(R.id.txt_telephone_no)).setText("01234567");
        ((EditText) p.findViewById(R.id.txt_email)).setText("nour@example.com");
        assertTrue(save.isEnabled());
        save.performClick();
        waitFor(() -> p.getString(R.string.success_proc).equals(dialogMessage()));

        // A fresh instance shows the edits only if they came back from the server.
        sys_ProfileActivity again = Robolectric.buildActivity(sys_ProfileActivity.class).setup().get();
        waitFor(() -> "01234567".equals(text(again, R.id.txt_telephone_no)));
        assertEquals("nour@example.com", text(again, R.id.txt_email));
    }

    @Test
    public void switchingToArabicShowsTheArabicTexts() {
        // Saving English first makes choosing entry 1 a real change of language.
        WebAPIAsync.saveLocale(RuntimeEnvironment.getApplication(), "en");
        sys_LanguageActivity l = settings(R.id.btn_language, sys_LanguageActivity.class);
        ((Spinner) l.findViewById(R.id.spnr_language)).setSelection(1);
        // Lets the spinner's selection callback run before saving.
        shadowOf(Looper.getMainLooper()).idle();
        l.findViewById(R.id.btn_save).performClick();
        // Installed only now, since confirming the switch makes the app call `System.exit`, which
        // then surfaces as the expected exception.
        trapExit();
        assertThrows(SecurityException.class, () -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick());

        LogInActivity login = Robolectric.buildActivity(LogInActivity.class, launch()).setup().get();
        // After the restart, the login button must show the expected Arabic text.
        assertEquals("تسجيل الدخول", ((Button) login.findViewById(R.id.btn_login)).getText().toString());
    }
}

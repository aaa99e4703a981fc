/*
 * Starts from an empty install, checks that the launcher routes to registration, and checks that
 * the user id, pin, confirm and save views are all visible there.
 */
package com.fenrirel.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's start: the launcher, with the stand-in server running. */
public class LauncherTest extends ServerTest {

    @Test
    public void freshInstallOpensRegistration() {
        Intent next = launch();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        // Each checked view's text, or its hint when the text is empty, goes to the test output;
        // only visibility is asserted.
        System.out.println("The launcher landed on " + register.getClass().getSimpleName());
        for (int id : new int[]{R.id.txt_userid, R.id.txt_pincode, R.id.txt_confpin, R.id.btn_save}) {
            TextView v = register.findViewById(id);
            assertEquals(View.VISIBLE, v.getVisibility());
            System.out.println("  shows " + register.getResources().getResourceEntryName(id) + ": '"
                    + (v.getText().length() > 0 ? v.getText() : v.getHint()) + "'");
        }
    }
}

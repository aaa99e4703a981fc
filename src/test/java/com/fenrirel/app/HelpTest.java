/*
 * Checks the help screens reachable from the registration, login and home screens against the help
 * rows of the app's database. open clicks a button, builds the activity from the intent that click
 * started, and compares the new screen's title with the button's text. called clicks a call button
 * and returns the dialled tel URI. Screens come from launch() and home() of ServerTest, so the
 * started-activity queue read by next() must hold the intent of the click just made.
 */
package com.fenrirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class HelpTest extends ServerTest {

    /**
     * Pops the oldest intent started since the last read, or null when there is none.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Clicks a help button of the screen; returns the help screen it opens, checking its title. */
    private static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        T a = Robolectric.buildActivity(screen, next()).setup().get();
        assertEquals(((Button) from.findViewById(button)).getText().toString(),
                ((TextView) a.findViewById(R.id.title_text)).getText().toString());
        return a;
    }

    private static String called(Activity a, int button) {
        a.findViewById(button).performClick();
        Intent call = next();
        // The button must place a call directly, not open a dial pad.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getData().toString();
    }

    @Test
    public void forgottenPasswordCallsSupportOrTheAgent() {
        // With no agent number held, only the support number from help row 3 can be called, and
        // the agent button stays invisible.
        WebAPIAsync.AGENT_PHONE = null;
        Activity register = Robolectric.buildActivity(RegisterActivity.class, launch()).setup().get();
        ForgetPwdActivity f = open(register, R.id.btn_forget_pass, ForgetPwdActivity.class);
        assertEquals("tel:" + rows("SELECT ItemText FROM iHelp WHERE ItemNo='3'").get(0), called(f, R.id.btn_vendor_call));
        assertEquals(View.INVISIBLE, f.findViewById(R.id.btn_agent_call).getVisibility());

        // After registration, the login screen's help offers the agent's number, 771234567, even
        // though the static field was cleared again.
        register("1001", "1234");
        WebAPIAsync.AGENT_PHONE = null; // as after the restart; the launcher reads the saved agent
        Activity login = Robolectric.buildActivity(LogInActivity.class, launch()).setup().get();
        f = open(login, R.id.btn_forget_pass, ForgetPwdActivity.class);
        assertEquals("tel:771234567", called(f, R.id.btn_agent_call));
    }

    @Test
    public void subscriptionContactAndSiteFromTheFirstScreen() {
        Activity register = Robolectric.buildActivity(RegisterActivity.class, launch()).setup().get();
        SubscribeActivity s = open(register, R.id.btn_subscriber, SubscribeActivity.class);
        // Help row 2 stores line breaks as carriage returns, and the screen shows them as
        // newlines.
        assertEquals(rows("SELECT ItemText FROM iHelp WHERE ItemNo='2'").get(0).replace("\r", "\n"),
                ((TextView) s.findViewById(R.id.txt_desc1)).getText().toString());

        ContactActivity c = open(register, R.id.btn_for_contact, ContactActivity.class);
        // The contact page is loaded as HTML data, so its text is read from the last
        // loadDataWithBaseURL call.
        String page = shadowOf((WebView) c.findViewById(R.id.iweb_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Call support on 15550100001"));

        register.findViewById(R.id.txt_openurl).performClick();
        Intent site = next();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The site link opens the address returned by Crypto.getAppUrl, through a view intent.
        assertEquals(Crypto.getAppUrl(), site.getDataString());
    }

    @Test
    public void aboutShowsItsTextAndBackClosesIt() {
        MainActivity m = home("1001", "1234");
        // Another screen on top of the task does not keep About from opening.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(m, OperationAppActivity.class);
        shadowOf((ActivityManager) m.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
        ((NavigationView) m.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(10, 0);
        // Drawer item 10 opens About, and started, from ServerTest, yields the intent that opened
        // it.
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, started(AboutActivity.class)).setup().get();
        assertEquals(rows("SELECT About FROM iHelp WHERE ItemNo='1'").get(0),
                ((TextView) a.findViewById(R.id.txt_about)).getText().toString());
        // Back must finish the About screen.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}

/*
 * Exercises the home screen after a login: its service tiles, the drawer items, releasing the
 * device, a manual resync, pushed balance updates and the home key during exit. next() reduces the
 * next started intent to its class's short name with the dots removed. The lists then compare
 * against plain activity names, and a click that opens nothing shows as null. Server data is
 * changed through server.state() before home() logs in, so the screen sees the change from its
 * first sync.
 */
package com.fenrirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.onesignal.NotificationOpenedActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeTest extends ServerTest {

    private static String next() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Dropping the dots turns a short name such as ".MainActivity" into "MainActivity".
        return i == null ? null : i.getComponent().getShortClassName().replace(".", "");
    }

    private static void drawer(MainActivity m, int item) {
        ((NavigationView) m.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void tilesOpenTheirScreensUnlessTheServiceIsOff() {
        List<String> avail = new ArrayList<>();
        // Turns the ADSL collect service off by rewriting its availability row to end in 0; every
        // other row stays as the server gave it.
        for (String r : server.state().syncRows("SERVICEAVAILABILITY"))
            avail.add(r.startsWith("ADSLCollect") ? "ADSLCollectServiceAvailable!!0" : r);
        server.state().putSyncRows("SERVICEAVAILABILITY", avail);
        MainActivity m = home("1001", "1234");

        ViewGroup tiles = (ViewGroup) ((ViewGroup) m.findViewById(R.id.tableView1)).getChildAt(0);
        int[] ids = {R.id.imageButton1, R.id.imageButton2, R.id.imageButton3, R.id.imageButton4, R.id.imageButton5,
                R.id.imageButton6, R.id.imageButton7, R.id.imageButton8, R.id.imageButton9, R.id.imageButton0};
        List<String> opened = new ArrayList<>();
        for (int id : ids) {
            tiles.findViewById(id).performClick();
            opened.add(next());
        }
        // The fourth tile starts no screen, and the dialog checked next is what it shows instead.
        assertEquals(Arrays.asList("MobilePaymentActivity", "OfferActivity", "OfferActivity", null,
                "TelePaymentActivity", "ServiceActivity", "FawryActivity", "RialTransferActivity",
                "ManagerActivity", "SIM_SimActivity"), opened);
        assertEquals(m.getString(R.string.act_Service_not_Available), dialogMessage());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndExitLogsOut() {
        MainActivity m = home("1001", "1234");
        List<String> opened = new ArrayList<>();
        // Drawer items 5, 11 and 12 are left out here because they show a toast, a dialog, or log
        // out; they are tried separately below.
        for (int item : new int[]{2, 3, 4, 6, 7, 8, 9, 10}) {
            drawer(m, item);
            opened.add(next());
        }
        assertEquals(Arrays.asList("OperationActivity", "OperationAppActivity", "ReportActivity", "mgr_UsersActivity",
                "mgr_UserActivity", "ContactActivity", "SystemActivity", "AboutActivity"), opened);

        // No notification stored: a toast, and the notify button is usable again.
        drawer(m, 5);
        // The toast follows background work, so the test polls for it rather than reading it at
        // once.
        waitFor(() -> "لا توجد اي اشعارات جديدة".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(m.findViewById(R.id.btn_notify).isEnabled());

        drawer(m, 12);
        // Exit opens login and finishes the home screen.
        assertEquals("LogInActivity", next());
        assertTrue(m.isFinishing());
    }

    @Test
    public void releasingTheDeviceUnbindsItAndRestartsAtRegistration() {
        MainActivity m = home("1001", "1234");
        // A notification is stored first, so the release can be seen to clear it.
        new DBHelper(m).InsertNotification(new String[]{"7", "Head office", "New offers", "Bundles", "2024-03-01", "0"});
        drawer(m, 11);
        // Confirms the release in its dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        started(SplashActivity.class);
        // The server's record of the device bound to user 1001 is emptied.
        assertEquals("", server.device("1001"));
        assertTrue(new DBHelper(m).isRegisted());
        // Stored notifications are cleared, and the next launch lands on registration.
        assertEquals("", new DBHelper(m).GetNotification());
        assertEquals(RegisterActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void manualResyncFetchesEveryListAgain() {
        MainActivity m = home("1001", "1234");
        // The offer list changes on the server after login, so offer 204 can only arrive through a
        // fresh sync.
        server.state().putSyncRows("MTNOFFERS", Arrays.asList("204!!باقة يومية!!Daily bundle!!2!!100"));
        View fab = m.findViewById(R.id.fab_sms);
        fab.performClick();
        // The sync counts as done once SysParams has rows and no SYNCHARAM parameter still reads
        // 0.
        waitFor(() -> !rows("SELECT OID FROM SysParams").isEmpty()
                && rows("SELECT OID FROM SysParams WHERE parameterType='SYNCHARAM' AND ParameterValue='0'").isEmpty());
        assertEquals(Arrays.asList("204"), rows("SELECT OfferId FROM iOffer_MTN"));
        assertEquals(Arrays.asList("1"), rows("SELECT ParameterValue FROM SysParams WHERE OID='RialMobileServiceAvailable'"));
        // The resync starts no other screen.
        assertNull(next());
    }

    @Test
    public void aPushWithTheBalanceIsShownAndTheHeaderFollows() {
        MainActivity m = home("1001", "1234");
        // The custom JSON carries a new balance of 777 and a screen name; the balance must reach
        // the header's text.
        Intent push = new Intent().putExtra("title", "Balance").putExtra("body", "Your balance changed")
                .putExtra("custom", "{\"balance\":\"777\",\"activityToBeOpened\":\"AnotherActivity\"}");
        // The extender service receives the push as its start intent.
        Robolectric.buildService(MyNotificationExtenderService.class, push).create().startCommand(0, 1);
        waitFor(() -> ((TextView) m.findViewById(R.id.txt_user_bal)).getText().toString().contains("777"));
        NotificationManager nm = (NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Balance", shown.extras.getString(Notification.EXTRA_TITLE));

        // A tap hands the push to the app's opened handler, whose data names the login screen.
        Robolectric.buildActivity(NotificationOpenedActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup();
        assertEquals(LogInActivity.class.getName(), started(LogInActivity.class).getComponent().getClassName());
    }

    @Test
    public void theHomeKeyDuringTheExitCountdownOpensLogin() {
        MainActivity m = home("1001", "1234");
        m.findViewById(R.id.fab_sms).performClick();
        waitFor(() -> !rows("SELECT OID FROM SysParams").isEmpty()
                && rows("SELECT OID FROM SysParams WHERE parameterType='SYNCHARAM' AND ParameterValue='0'").isEmpty());
        // Finishing home starts the exit countdown; the close-system-dialogs broadcast with reason
        // homekey must then start login.
        m.finish();
        m.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        started(LogInActivity.class);
    }
}

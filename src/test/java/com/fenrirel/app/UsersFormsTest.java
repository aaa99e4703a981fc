/*
 * Exercises manager-side forms through Robolectric: payment settings, the user picker, the users
 * list with its transfer and password actions, the tab host, and the new-account request form. It
 * relies on UsersBaseTest to open screens from their Intents, tap action-sheet items and wait for
 * alerts. Results are checked in the local PaymentSettings table or in the server's users area,
 * balances and PINs.
 */
package com.fenrirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TableLayout;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import stubs.server.UsersArea;

public class UsersFormsTest extends UsersBaseTest {

    /**
     * Each row of the offers table holds one line with its chk_select checkbox; row 0 is stored as
     * ItemNo 1 and row 1 as ItemNo 2.
     */
    private static CheckBox line(TableLayout table, int row) {
        return table.getChildAt(row).findViewById(R.id.chk_select);
    }

    @Test
    public void paySettingsSaveLoadAndSwitchOffTheAgentsLines() {
        Intent settings = manager(R.id.btn_pay_settings);
        mgr_PaySettingActivity p = open(mgr_PaySettingActivity.class, settings);
        ((EditSpinner) p.findViewById(R.id.spnr_my_sim_type)).selectItem(0);
        TableLayout table = p.findViewById(R.id.tableOffers);
        // The table fills only after a SIM type is chosen, and it has three rows for the first
        // type.
        waitFor(() -> table.getChildCount() == 3);
        // The number field comes prefilled with 6005.
        assertEquals("6005", text(p.getWindow().getDecorView(), R.id.txt_number));
        line(table, 1).setChecked(true);
        type(p, R.id.txt_pass, "4321");
        assertEquals(p.getString(R.string.success_proc), alert(() -> p.findViewById(R.id.btn_dosave).performClick()));
        // Only the checked row is stored as active, with its ItemNo, ItemId, number and password
        // joined by bars.
        assertEquals(Arrays.asList("2|1|6005|4321"),
                rows("SELECT ItemNo||'|'||ItemId||'|'||ServiceNum||'|'||ServicePass FROM PaymentSettings WHERE isActive=1"));
        // After saving, the screen asks a follow-up question, and answering no closes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        assertTrue(p.isFinishing());

        // Reopening with the same Intent loads the stored type, password and checked row.
        mgr_PaySettingActivity q = open(mgr_PaySettingActivity.class, settings);
        TableLayout again = q.findViewById(R.id.tableOffers);
        waitFor(() -> again.getChildCount() == 3);
        assertEquals(q.getString(R.string.lyt_my_sim_type_1), text(q.getWindow().getDecorView(), R.id.spnr_my_sim_type));
        assertEquals("4321", text(q.getWindow().getDecorView(), R.id.txt_pass));
        assertTrue(line(again, 1).isChecked() && !line(again, 0).isChecked());
        line(again, 1).setChecked(false);
        assertEquals(q.getString(R.string.success_proc), alert(() -> q.findViewById(R.id.btn_dosave).performClick()));
        // Unchecking the only checked line and saving leaves no active row.
        assertEquals(Collections.emptyList(), rows("SELECT ItemNo FROM PaymentSettings WHERE isActive=1"));
    }

    @Test
    public void anEmptyNumberIsRefusedOnceAndTheStoredLineStays() {
        mgr_PaySettingActivity p = open(mgr_PaySettingActivity.class, manager(R.id.btn_pay_settings));
        ((EditSpinner) p.findViewById(R.id.spnr_my_sim_type)).selectItem(0);
        TableLayout table = p.findViewById(R.id.tableOffers);
        waitFor(() -> table.getChildCount() == 3);
        line(table, 0).setChecked(true);
        type(p, R.id.txt_pass, "4321");
        alert(() -> p.findViewById(R.id.btn_dosave).performClick());
        type(p, R.id.txt_number, "");
        String refused = alert(() -> p.findViewById(R.id.btn_dosave).performClick());
        assertTrue(refused, refused.endsWith(p.getString(R.string.act_not_correct)));
        // alert clears the dialog record before the step, so a single shown dialog means the blank
        // number was refused without a wait dialog, and the row saved earlier stays active.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(Arrays.asList("1"), rows("SELECT ItemNo FROM PaymentSettings WHERE isActive=1"));
    }

    @Test
    public void pickerListAndTabFormsAsTheHostStartsThem() {
        home("1001", "1234");
        Application app = RuntimeEnvironment.getApplication();
        WebAPIAsync.USERS = null;
        UserItem[] picked = new UserItem[1];
        // The callback is registered before the picker opens and captures the chosen item for the
        // check below.
        UserListActivity.OnSelectedItem(item -> picked[0] = item);
        // Three users are listed because CanSelectMe lets the agent appear among them.
        UserListActivity pick = picker(3);
        shadowOf((ListView) pick.findViewById(R.id.listView)).performItemClick(2);
        assertEquals("2002 Nour Kiosk Market", picked[0].getUserAccount() + " " + picked[0].getUserName());
        assertTrue(pick.isFinishing());

        mgr_UsersListActivity l = open(mgr_UsersListActivity.class, new Intent(app, mgr_UsersListActivity.class));
        ListView list = l.findViewById(R.id.listView);
        // The wait covers the row views as well as the adapter count, because the test clicks a
        // row view.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        View row = list.getChildAt(0);
        // The same row receives 1000 twice, and its shown balance goes to 4000.0 and then 5000.0,
        // so that user started at 3000 and the server ends at 5000.
        for (String bal : new String[]{"4000.0", "5000.0"}) {
            row.performClick();
            sheet(l, R.string.act_trasfer_money);
            TransferActivity t = open(TransferActivity.class, started(TransferActivity.class));
            type(t, R.id.txt_amount, "1000");
            // The transfer first asks for confirmation; alert returns that question, and yes
            // answers it and returns the success message.
            alert(() -> { t.findViewById(R.id.btn_dotransfer).performClick(); settle(); });
            assertEquals(l.getString(R.string.success_proc), yes());
            assertEquals(l.getString(R.string.lyt_balance) + " " + bal, text(row, R.id.txt_user_bal));
        }
        assertEquals(new BigDecimal("5000"), server.balance("2001"));
        row.performClick();
        sheet(l, R.string.act_change_user_pwd);
        ClientPassActivity c = open(ClientPassActivity.class, started(ClientPassActivity.class));
        type(c, R.id.txt_client_new_pass, "branch2024");
        type(c, R.id.txt_client_conf_pass, "branch2024");
        alert(() -> { c.findViewById(R.id.btn_dochange).performClick(); settle(); });
        assertEquals(l.getString(R.string.success_proc), yes());
        // The new password reaches the server as that user's PIN.
        assertEquals("branch2024", server.pin("2001"));

        TabManagerActivity tabs = open(TabManagerActivity.class, new Intent(app, TabManagerActivity.class));
        TabLayout strip = tabs.findViewById(R.id.tabLayout);
        assertEquals(3, strip.getTabCount());
        strip.getTabAt(2).select();
        ViewPager pager = tabs.findViewById(R.id.pager);
        // Selecting the third tab moves the pager to page 2.
        assertEquals(2, pager.getCurrentItem());
        sheet(tabs, R.string.act_users_list);
        started(mgr_UsersActivity.class);
        // The sheet item starts the users screen with the item's title as its TITLE.
        assertEquals(tabs.getString(R.string.act_users_list), mgr_UsersActivity.TITLE);
    }

    private static EXT_NewUserActivity newAccountForm() {
        // Sign-up on the register screen starts the new-account form, which is then built from
        // that Intent.
        RegisterActivity r = open(RegisterActivity.class, launch());
        r.findViewById(R.id.btn_sign_up).performClick();
        return open(EXT_NewUserActivity.class, started(EXT_NewUserActivity.class));
    }

    private static void fill(EXT_NewUserActivity e) {
        type(e, R.id.txt_pers_no, "01234567890");
        type(e, R.id.txt_user_id, "2001");
        type(e, R.id.txt_full_name, "Salem Ahmed Saleh");
        type(e, R.id.txt_comm_name, "Salem Mobiles");
        ((EditSpinner) e.findViewById(R.id.txt_user_prov)).selectItem(1);
        ((EditSpinner) e.findViewById(R.id.txt_user_gove)).selectItem(1);
        e.findViewById(R.id.btn_issue_date).performClick();
        PickerDateActivity d = open(PickerDateActivity.class, started(PickerDateActivity.class));
        ((DatePicker) d.findViewById(R.id.picker_date)).updateDate(2015, 4, 10);
        d.findViewById(R.id.btn_setdate).performClick();
        type(e, R.id.txt_issue_place, "Aden");
        type(e, R.id.txt_user_pwd, "salem5001");
        type(e, R.id.txt_conf_pwd, "salem5001");
        type(e, R.id.txt_user_mobile, "771112223");
        type(e, R.id.txt_user_job, "Trader");
        type(e, R.id.txt_user_adrs, "Crater main street");
        type(e, R.id.txt_user_tel, "02123456");
    }

    private static InputStream stream(File f) {
        try {
            return new FileInputStream(f);
        } catch (IOException x) {
            // The input-stream supplier cannot throw a checked exception, so the failure is
            // rethrown unchecked.
            throw new UncheckedIOException(x);
        }
    }

    @Test
    public void newAccountRequestIsSentWithItsPhoto() throws Exception {
        EXT_NewUserActivity e = newAccountForm();
        ((EditSpinner) e.findViewById(R.id.spn_pers_type)).selectItem(0);
        fill(e);
        File jpeg = new File(e.getCacheDir(), "id-card.jpg");
        // ImageIO writes a real JPEG without relying on Android's bitmap code.
        ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The picture is taken with the camera into the media store's new entry.
        shadowOf(e.getContentResolver()).registerInputStreamSupplier(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), () -> stream(jpeg));
        e.findViewById(R.id.sim_btn_came_face1).performClick();
        GalleryActivity g = open(GalleryActivity.class, started(GalleryActivity.class));
        g.findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(g).getNextStartedActivityForResult();
        // The camera result carries no data, so the form reads the picture from the registered
        // media entry.
        shadowOf(g).receiveResult(camera.intent, Activity.RESULT_OK, null);

        View submit = e.findViewById(R.id.btn_submit);
        assertEquals("(111): The user id 2001 is taken", alert(submit::performClick));
        // The server refuses a taken user id with code 111, and the form keeps submit enabled so
        // the id can be changed.
        assertTrue(submit.isEnabled());
        type(e, R.id.txt_user_id, "5001");
        assertEquals(e.getString(R.string.success_proc), alert(submit::performClick));
        // Success disables submit, so the same request cannot be sent twice.
        assertFalse(submit.isEnabled());

        UsersArea.Request q = users().requests().get(0);
        // The request carries the login id, the password and this device's ESN as Crypto reports
        // it.
        assertEquals("5001 salem5001 " + Crypto.getDeviceESN(e), q.loginId + " " + q.password + " " + q.device);
        // The spinner choices are sent as the codes 2, 4 and 1, and the picked date is sent as
        // year/month/day.
        assertEquals("Salem Ahmed Saleh 2 4 1 01234567890 2015/05/10", String.join(" ", q.fields.get("USERNAME"),
                q.fields.get("GovernoryOID"), q.fields.get("Administration"), q.fields.get("IdCardType"),
                q.fields.get("IdCardNumber"), q.fields.get("IdCardIssueDate")));
        assertEquals(1, q.images.size());
    }

    @Test
    public void newAccountMistakesAreRefusedWithTheirMessages() {
        EXT_NewUserActivity e = newAccountForm();
        fill(e);
        View submit = e.findViewById(R.id.btn_submit);
        assertEquals(e.getString(R.string.act_sim_wrong_pers_type), alert(submit::performClick));
        // Without a person type the form is refused with exactly one dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ((EditSpinner) e.findViewById(R.id.spn_pers_type)).selectItem(1);
        alert(submit::performClick);
        assertTrue(submit.isEnabled());
        // Choosing a type alone is still refused: submit stays enabled and no request reaches the
        // server.
        assertTrue(users().requests().isEmpty());
    }
}

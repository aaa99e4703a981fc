/*
 * Drives the SIM screens reached from the home screen's SIM tile through Robolectric, against the
 * server state behind ServerTest, and after each step checks both the server's SIM area and the
 * app's local NEW_SIM table. Static helpers handle the UI plumbing. menu logs in and opens the SIM
 * menu, and open follows a menu button to the screen it starts. pick and scan play the photo
 * picker and QR scanner by handing back results for the intents the screens start, using the image
 * files that photo and qr write. Amounts are traced from the agent's balance of 50000, which the
 * tests find before they spend anything.
 */
package com.fenrirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.valvino.lib.WebAPIAsync;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.List;

import stubs.server.ServerState;
import stubs.server.SimsArea;

/** SIM services from the home screen's tile 17 (SIM_SimActivity), against the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimTest extends ServerTest {
    /**
     * A 20-digit SIM id that the form accepts; its 10-digit prefix, typed in the last test, is
     * refused as a wrong SIM number.
     */
    static final String SIM_ID = "89967012345678901234";

    /** Home screen of agent 1001, tile 17: the SIM menu. */
    static SIM_SimActivity menu() {
        // Logs agent 1001 in with PIN 1234; the SIM tile is imageButton0 in the first row of the
        // home table.
        MainActivity m = home("1001", "1234");
        ((ViewGroup) ((ViewGroup) m.findViewById(R.id.tableView1)).getChildAt(0)).findViewById(R.id.imageButton0).performClick();
        // The tile click only asks the framework to start the menu, so the activity is built by
        // hand from the Intent that click started.
        SIM_SimActivity s = Robolectric.buildActivity(SIM_SimActivity.class, started(SIM_SimActivity.class)).setup().get();
        // The menu fills its button table after setup rather than during it, so callers must not
        // look for buttons until a row exists.
        waitFor(() -> ((ViewGroup) s.findViewById(R.id.tableView1)).getChildCount() > 0);
        return s;
    }

    /** Clicks a menu button and returns the screen it opens. */
    static <T extends Activity> T open(SIM_SimActivity s, int button, Class<T> screen) {
        s.findViewById(button).performClick();
        // As with the menu, Robolectric does not run the started activity, so the screen is built
        // from the Intent the button click started.
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    /** A JPEG photo in the app's cache dir. */
    static Uri photo(String name, int color) throws Exception {
        // Each photo is a small solid-colour bitmap; different colours keep the face, contract and
        // other photos distinct in content.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return save(b, name, Bitmap.CompressFormat.JPEG);
    }

    /** A PNG of the QR code of text. */
    static Uri qr(String text) throws Exception {
        // ZXing returns a 200 by 200 matrix with true for dark modules; it is copied pixel by
        // pixel because a BitMatrix cannot be saved directly.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        // PNG is lossless, so the black and white module edges stay exact for the scanner to
        // decode.
        return save(b, "qr.png", Bitmap.CompressFormat.PNG);
    }

    private static Uri save(Bitmap b, String name, Bitmap.CompressFormat f) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // FileOutputStream truncates an existing file, so reusing a name in a later call replaces
        // the earlier picture.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps JPEG loss low; PNG ignores the quality value.
            b.compress(f, 100, out);
        }
        // A file: Uri, which callers pass back as result data or expose through the content
        // resolver.
        return Uri.fromFile(file);
    }

    /**
     * The screen's photo button, then the picker's camera (which writes the photo where the picker asks)
     * or gallery (which returns the photo); returns the picker.
     */
    static GalleryActivity pick(Activity screen, int button, Uri photo, boolean camera) {
        screen.findViewById(button).performClick();
        // The photo button only starts GalleryActivity, so the picker is built from that Intent.
        GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class, started(GalleryActivity.class)).setup().get();
        g.findViewById(camera ? R.id.btn_camera : R.id.btn_gallery).performClick();
        // The picker's camera or gallery button starts an activity for result; its request is
        // taken so the matching result can be delivered to it.
        ShadowActivity.IntentForResult r = shadowOf(g).getNextStartedActivityForResult();
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
            // A camera writes to the EXTRA_OUTPUT Uri the picker put on its Intent instead of
            // returning data, so reading that Uri is made to yield the photo file's bytes.
            File file = new File(photo.getPath());
            shadowOf(g.getContentResolver()).registerInputStreamSupplier(r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    // The supplier cannot throw a checked exception, so a missing file fails the
                    // test this way.
                    throw new AssertionError(e);
                }
            });
        }
        // Camera results carry no Intent because the picture goes through the output Uri; gallery
        // results carry the picked photo as their data.
        shadowOf(g).receiveResult(r.intent, Activity.RESULT_OK, camera ? null : new Intent().setData(photo));
        return g;
    }

    /** The screen's scan button; the scanner decodes the picture given as its data, or takes the typed code. */
    static void scan(Activity screen, int button, Uri picture, String typed) {
        screen.findViewById(button).performClick();
        // The scan button starts the scanner for result; reusing its request sends the answer back
        // under the same request code.
        ShadowActivity.IntentForResult r = shadowOf(screen).getNextStartedActivityForResult();
        // The picture is set on a copy, so the request Intent stays as the screen sent it when the
        // result is delivered.
        Intent start = new Intent(r.intent);
        if (picture != null) start.setData(picture);
        CaptureActivity c = Robolectric.buildActivity(CaptureActivity.class, start).setup().get();
        if (typed != null) {
            // The scanner's manual-entry form is the first child of the content view; its child 0
            // is the code field and child 2 the button that accepts the code.
            ViewGroup v = (ViewGroup) c.findViewById(android.R.id.content);
            ViewGroup form = (ViewGroup) v.getChildAt(0);
            ((EditText) form.getChildAt(0)).setText(typed);
            form.getChildAt(2).performClick();
        }
        // Either path must end the scanner with a result before that result is handed to the
        // screen; a scanner that is still open fails here.
        assertTrue(c.isFinishing());
        shadowOf(screen).receiveResult(r.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
    }

    static boolean shows(Activity a, int id) {
        android.graphics.drawable.Drawable d = ((ImageButton) a.findViewById(id)).getDrawable();
        // True only when the button holds a BitmapDrawable with a bitmap, which is how the screens
        // show a taken or picked photo.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
    }

    static SimsArea sims() {
        return SimsArea.of(server.state());
    }

    /** Clicks a button of the newest (support) AlertDialog. */
    static void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // The click only posts the dialog's handlers to the main looper; idling runs them, and the
        // work they post, before the caller checks the outcome.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void newSimIsSavedSentWithdrawnAndReloaded() throws Exception {
        SIM_SimActivity menu = menu();
        SIM_NewSimActivity a = open(menu, R.id.btn_new_postpaid_sim, SIM_NewSimActivity.class);
        type(a, R.id.txt_sim_doc_no, "D7781");
        // The SIM id comes from a decoded QR picture and the card number from the scanner's typed
        // entry, so both scanner paths are covered.
        scan(a, R.id.sim_btn_sim_scan, qr(SIM_ID), null);
        scan(a, R.id.sim_btn_card_scan, null, "01234567890");
        EditSpinner pers = (EditSpinner) a.findViewById(R.id.sim_txt_pers_type);
        pers.selectItem(0);
        ((EditSpinner) a.findViewById(R.id.sim_txt_num_type)).selectItem(1);
        // A gallery pick finishes the picker once the photo is handed over.
        assertTrue(pick(a, R.id.sim_btn_came_face1, photo("face.jpg", Color.RED), false).isFinishing());
        pick(a, R.id.sim_btn_cont_came, photo("contract.jpg", Color.BLUE), false);
        assertEquals(SIM_ID, text(a, R.id.sim_txt_sim_no));
        assertEquals("01234567890", text(a, R.id.sim_txt_pers_no));
        assertTrue(shows(a, R.id.sim_btn_pers_face1) && shows(a, R.id.sim_btn_cont_image));

        a.findViewById(R.id.btn_submit).performClick();
        // Submission runs in the background, so the test waits for the success dialog before
        // reading any state.
        waitFor(() -> a.getString(R.string.act_do_app_success).equals(dialogMessage()));
        SimsArea.Application app = sims().applications().get(0);
        assertEquals("40", app.type);
        assertEquals(SIM_ID, app.simId);
        assertEquals("2", app.numType);
        assertEquals(2, app.images.size());
        assertEquals(new BigDecimal("5950"), app.cost);
        // The agent starts at 50000, so the 5950 cost leaves 44050 on the server and in the app's
        // cached balance.
        assertEquals(new BigDecimal("44050"), server.balance("1001"));
        assertEquals("44050", WebAPIAsync.USERBAL);
        assertEquals(app.id, text(a, R.id.txt_sim_app_id));
        // While the application is live, the local copy keeps the document number as OurOID with
        // AppStatus 1.
        assertEquals(List.of(app.id), rows("SELECT AppId FROM NEW_SIM WHERE OurOID='D7781' AND AppStatus=1"));
        ServerState.Operation op = server.state().operations.get(server.state().operations.size() - 1);
        // The newest server operation is the application itself.
        assertEquals("APP", op.type);

        a.findViewById(R.id.btn_fall_back).performClick();
        // Withdrawing asks for confirmation first; only the positive answer sends the withdrawal.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "تم سحب الطلب".equals(dialogMessage()));
        assertEquals("3", app.status);
        // Withdrawal refunds the cost, 44050 + 5950 = 50000, and marks the application with status
        // 3 on the server and in the local row.
        assertEquals(new BigDecimal("50000"), server.balance("1001"));
        assertEquals(List.of("3"), rows("SELECT AppStatus FROM NEW_SIM WHERE AppId=?", app.id));
        // After withdrawal the reset button turns into a delete button for the stored row.
        assertEquals(a.getString(R.string.sim_delete), text(a, R.id.btn_reset));

        SIM_NewSimActivity b = open(menu, R.id.btn_new_postpaid_sim, SIM_NewSimActivity.class);
        // A fresh form opened from the menu reloads the withdrawn application from the local
        // table, photos included, and offers to submit it again.
        b.findViewById(R.id.btn_next_app).performClick();
        assertEquals(app.id, text(b, R.id.txt_sim_app_id));
        assertEquals("D7781", text(b, R.id.txt_sim_doc_no));
        assertEquals(SIM_ID, text(b, R.id.sim_txt_sim_no));
        assertEquals(b.getString(R.string.sim_num_type_2), text(b, R.id.sim_txt_num_type));
        assertTrue(shows(b, R.id.sim_btn_pers_face1) && shows(b, R.id.sim_btn_cont_image));
        assertEquals(b.getString(R.string.sim_submit_agine), text(b, R.id.btn_submit));
    }

    /** Fills the new-SIM form with a typed SIM id, an ID card number and both required photos. */
    static void fillNewSim(SIM_NewSimActivity a, String doc) throws Exception {
        type(a, R.id.txt_sim_doc_no, doc);
        // Typing the SIM id and card number skips the scanner; both photos go through the camera
        // path.
        type(a, R.id.sim_txt_sim_no, SIM_ID);
        type(a, R.id.sim_txt_pers_no, "01234567890");
        ((EditSpinner) a.findViewById(R.id.sim_txt_pers_type)).selectItem(0);
        pick(a, R.id.sim_btn_came_face1, photo("f.jpg", Color.RED), true);
        pick(a, R.id.sim_btn_cont_came, photo("c.jpg", Color.BLUE), true);
    }

    @Test
    public void newSimFormRulesAndResubmittingAWithdrawnProgrammableNumber() throws Exception {
        SIM_SimActivity menu = menu();
        SIM_NewSimActivity a = open(menu, R.id.btn_new_postpaid_sim, SIM_NewSimActivity.class);
        fillNewSim(a, "P100");
        ((EditSpinner) a.findViewById(R.id.sim_txt_pers_type)).setText("");
        // Counting dialogs proves that the empty person type is refused with exactly one message,
        // with no wait dialog and no request.
        int shown = ShadowDialog.getShownDialogs().size();
        a.findViewById(R.id.btn_submit).performClick();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(a.getString(R.string.act_sim_wrong_pers_type), dialogMessage());
        ((EditSpinner) a.findViewById(R.id.sim_txt_pers_type)).selectItem(0);
        ((EditSpinner) a.findViewById(R.id.sim_txt_num_type)).selectItem(5);
        // Index 5 is shown as sim_num_type_6, and the server later records it as numType 6.
        assertEquals(a.getString(R.string.sim_num_type_6), text(a, R.id.sim_txt_num_type));

        // The programmable-number application costs 78550, more than the 50000 the agent has, so
        // the balance is raised first.
        server.state().setBalance("1001", new BigDecimal("100000"));
        a.findViewById(R.id.sim_rdo_prog_number).performClick();
        // Choosing a programmable number changes what the SIM number field holds; the expected
        // value pins how the form joins that content with the appended digits.
        type(a, R.id.sim_txt_sim_no, text(a, R.id.sim_txt_sim_no) + "12345678901");
        assertEquals("421031234567890", text(a, R.id.sim_txt_sim_no));
        a.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> a.getString(R.string.act_do_app_success).equals(dialogMessage()));
        a.findViewById(R.id.btn_fall_back).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "تم سحب الطلب".equals(dialogMessage()));

        // The reloaded row keeps number type 6, and resubmitting it records a second application
        // with type 41.
        SIM_NewSimActivity b = open(menu, R.id.btn_new_postpaid_sim, SIM_NewSimActivity.class);
        b.findViewById(R.id.btn_next_app).performClick();
        assertEquals(b.getString(R.string.sim_num_type_6), text(b, R.id.sim_txt_num_type));
        b.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> sims().applications().size() == 2);
        SimsArea.Application again = sims().applications().get(1);
        assertEquals("41", again.type);
        assertEquals("6", again.numType);
        assertEquals(new BigDecimal("78550"), again.cost);
    }

    @Test
    public void lostSimIsQueriedSentWithdrawnAndSentAgain() throws Exception {
        SIM_MissedActivity a = open(menu(), R.id.btn_missde_sim, SIM_MissedActivity.class);
        type(a, R.id.txt_phoneno, "775550101");
        // Typing the lost number starts a line query, and its amount appears when the query
        // returns; the 500 shown matches the charge, 50000 - 49500.
        waitFor(() -> !text(a, R.id.txt_oper_amount).isEmpty());
        assertTrue(text(a, R.id.txt_oper_amount).contains("500"));
        type(a, R.id.sim_txt_sim_no, SIM_ID);
        type(a, R.id.sim_txt_pers_no, "01234567890");
        // A lost-SIM application needs only the face photo.
        pick(a, R.id.sim_btn_came_face1, photo("m.jpg", Color.GREEN), true);
        a.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> a.getString(R.string.act_do_app_success).equals(dialogMessage()));

        SimsArea.Application app = sims().applications().get(0);
        assertEquals("44", app.type);
        assertEquals("775550101", app.number);
        assertEquals(SIM_ID, app.simId);
        assertEquals(1, app.images.size());
        assertEquals(new BigDecimal("49500"), server.balance("1001"));
        assertEquals(app.id, text(a, R.id.txt_sim_app_id));
        // The local row stores the lost number under TransType '3'.
        assertEquals(List.of("775550101"), rows("SELECT MobileNo FROM NEW_SIM WHERE AppId=? AND TransType='3'", app.id));

        a.findViewById(R.id.btn_fall_back).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "تم سحب الطلب".equals(dialogMessage()));
        // After withdrawal the same screen can submit again; the new application's id replaces the
        // old one in the field.
        a.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> sims().applications().size() == 2 && sims().applications().get(1).id.equals(text(a, R.id.txt_sim_app_id)));
        assertEquals("44", sims().applications().get(1).type);
        // NEW_SIM then holds only the new AppId, so resubmitting replaces the withdrawn row
        // instead of adding one.
        assertEquals(List.of(text(a, R.id.txt_sim_app_id)), rows("SELECT AppId FROM NEW_SIM"));
    }

    @Test
    public void lineChangeIsQueriedSentWithdrawnResubmittedAndDeleted() throws Exception {
        SIM_SimActivity menu = menu();
        SIM_ChangeActivity a = open(menu, R.id.btn_change_line_sim, SIM_ChangeActivity.class);
        type(a, R.id.txt_phoneno, "775550102");
        waitFor(() -> !text(a, R.id.txt_oper_amount).isEmpty());
        // The line query sets the direction: this number preselects prepaid-to-postpaid, while
        // 775550101 later preselects the reverse.
        assertTrue(((android.widget.RadioButton) a.findViewById(R.id.sim_rdo_prepaid_to_postpaid)).isChecked());
        pick(a, R.id.sim_btn_came_face1, photo("l.jpg", Color.GRAY), true);
        a.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> sims().applications().size() == 1 && sims().applications().get(0).id.equals(text(a, R.id.txt_sim_app_id)));
        SimsArea.Application app = sims().applications().get(0);
        assertEquals("49", app.type);
        // The line change costs 300, taking the balance from 50000 to 49700.
        assertEquals(new BigDecimal("49700"), server.balance("1001"));
        assertEquals(app.id, text(a, R.id.txt_sim_app_id));

        a.findViewById(R.id.btn_fall_back).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        // A negative answer cancels: nothing is withdrawn and the button stays enabled for another
        // try.
        assertTrue(a.findViewById(R.id.btn_fall_back).isEnabled());
        a.findViewById(R.id.btn_fall_back).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "تم سحب الطلب".equals(dialogMessage()));
        assertEquals("3", app.status);

        // a fresh screen loads the withdrawn application and sends it again with its own service code
        SIM_ChangeActivity b = open(menu, R.id.btn_change_line_sim, SIM_ChangeActivity.class);
        b.findViewById(R.id.btn_next_app).performClick();
        assertEquals("775550102", text(b, R.id.txt_phoneno));
        b.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> sims().applications().size() == 2 && sims().applications().get(1).id.equals(text(b, R.id.txt_sim_app_id)));
        assertEquals("49", sims().applications().get(1).type);
        String id = text(b, R.id.txt_sim_app_id);
        // The resubmitted row is live again, with AppStatus 1.
        assertEquals(List.of("1"), rows("SELECT AppStatus FROM NEW_SIM WHERE AppId=?", id));

        b.findViewById(R.id.btn_fall_back).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The reset button turning into delete marks the end of the withdrawal.
        waitFor(() -> b.getString(R.string.sim_delete).equals(text(b, R.id.btn_reset)));
        b.findViewById(R.id.btn_reset).performClick();
        // Delete removes the stored row entirely, and the button goes back to starting a new
        // application.
        assertEquals(List.of(), rows("SELECT AppId FROM NEW_SIM"));
        assertEquals(b.getString(R.string.new_account), text(b, R.id.btn_reset));
        type(b, R.id.txt_phoneno, "775550101");
        waitFor(() -> !text(b, R.id.txt_oper_amount).isEmpty());
        assertTrue(((android.widget.RadioButton) b.findViewById(R.id.sim_rdo_postpaid_to_prepaid)).isChecked());
    }

    @Test
    public void threeGIsOpenedQueriedAndActivated() {
        SIM_SimActivity menu = menu();
        SIM_3GActivity a = open(menu, R.id.btn_3g_active, SIM_3GActivity.class);
        FakeContacts.ROWS.clear(); // no contact name, so the line query's name shows
        type(a, R.id.txt_phone_no, "775550102");
        // The subscriber name arrives from the line query some time after the number is typed.
        waitFor(() -> "Mona Ali".equals(text(a, R.id.txt_subscriber_name)));
        a.findViewById(R.id.btn_active).performClick();
        // Activation asks for confirmation in a custom dialog; its yes button sends the request.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        waitFor(() -> a.getString(R.string.success_proc).equals(dialogMessage()));
        assertTrue(sims().has3G("775550102"));
        List<ServerState.Operation> ops = server.state().operations;
        assertEquals("3G", ops.get(ops.size() - 1).type);
        // After success the phone field is enabled again, so another number can be typed.
        assertTrue(a.findViewById(R.id.txt_phone_no).isEnabled());

        type(a, R.id.txt_phone_no, "775550103");
        waitFor(() -> "Huda Omar".equals(text(a, R.id.txt_subscriber_name)));
        a.findViewById(R.id.btn_active).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // The server already has 3G on this number, and its refusal is shown as the code in
        // parentheses followed by its text.
        waitFor(() -> "(124): 3G is already active on 775550103".equals(dialogMessage()));
    }

    @Test
    public void cameraPhotoIsPreviewedAndBackClosesThePicker() throws Exception {
        SIM_NewSimActivity a = open(menu(), R.id.btn_new_prepaid_sim, SIM_NewSimActivity.class);
        // The camera path also finishes the picker, and the face button then shows the photo.
        assertTrue(pick(a, R.id.sim_btn_came_face1, photo("shot.jpg", Color.YELLOW), true).isFinishing());
        assertTrue(shows(a, R.id.sim_btn_pers_face1));

        a.findViewById(R.id.sim_btn_cont_came).performClick();
        GalleryActivity back = Robolectric.buildActivity(GalleryActivity.class, started(GalleryActivity.class)).setup().get();
        // Backing out of the picker delivers no photo, so the contract button stays without a
        // bitmap.
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertFalse(shows(a, R.id.sim_btn_cont_image));

        a.findViewById(R.id.sim_btn_pers_face1).performClick();
        SIM_ImagePriview p = Robolectric.buildActivity(SIM_ImagePriview.class, started(SIM_ImagePriview.class)).setup().get();
        Bitmap face = ((BitmapDrawable) ((ImageButton) a.findViewById(R.id.sim_btn_pers_face1)).getDrawable()).getBitmap();
        // The preview shows the same bitmap the face button holds.
        assertEquals(face, ((BitmapDrawable) ((ImageButton) p.findViewById(R.id.sim_image_view)).getDrawable()).getBitmap());
        assertEquals(a.getString(R.string.sim_image_priview_title), text(p, R.id.title_text));
        p.findViewById(R.id.btn_back).performClick();
        assertTrue(p.isFinishing());
    }

    @Test
    public void pendingPicturesAreUploadedAndMarkedSentOrFailed() throws Exception {
        SIM_NewSimActivity a = open(menu(), R.id.btn_new_postpaid_sim, SIM_NewSimActivity.class);
        fillNewSim(a, "U1");
        a.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> a.getString(R.string.act_do_app_success).equals(dialogMessage()));
        SimsArea.Application sent = sims().applications().get(0);
        // The first application's image list is emptied so the pictures the sync uploads again can
        // be counted.
        sent.images = new java.util.ArrayList<>();

        // the server refuses the second one: it stays unsent under its document number
        server.state().setBalance("1001", BigDecimal.ZERO);
        // Reset clears the form so the same screen can fill in a second application.
        a.findViewById(R.id.btn_reset).performClick();
        fillNewSim(a, "U2");
        a.findViewById(R.id.btn_submit).performClick();
        // With a zero balance the server refuses the second application with code 110, and no
        // server id comes back for it.
        waitFor(() -> "(110): The account balance is insufficient".equals(dialogMessage()));

        new DataHelper(a).DoSync();
        // DoSync works through rows still at AppStatus 1, and the wait ends when none remain.
        waitFor(() -> rows("SELECT AppStatus FROM NEW_SIM WHERE AppStatus=1").isEmpty());
        // The sent row moves to 2 once its two pictures are uploaded again, the refused row moves
        // to 3, and the server still holds one application.
        assertEquals(List.of("2"), rows("SELECT AppStatus FROM NEW_SIM WHERE AppId=?", sent.id));
        assertEquals(List.of("3"), rows("SELECT AppStatus FROM NEW_SIM WHERE AppId='U2'"));
        assertEquals(2, sent.images.size());
        assertEquals(1, sims().applications().size());
    }

    @Test
    public void eachScreenRefusesAHarmlessMistakeWithItsMessage() {
        SIM_SimActivity menu = menu();
        SIM_NewSimActivity n = open(menu, R.id.btn_new_postpaid_sim, SIM_NewSimActivity.class);
        type(n, R.id.sim_txt_sim_no, "8996701234");
        n.findViewById(R.id.btn_submit).performClick();
        // A 10-digit SIM number is refused before anything is sent.
        assertEquals(n.getString(R.string.act_sim_wrong_simno), dialogMessage());

        SIM_MissedActivity m = open(menu, R.id.btn_missde_sim, SIM_MissedActivity.class);
        m.findViewById(R.id.btn_submit).performClick();
        // An empty lost-SIM form is refused for its missing photos.
        assertEquals(m.getString(R.string.act_sim_wrong_imgs), dialogMessage());

        SIM_ChangeActivity c = open(menu, R.id.btn_change_line_sim, SIM_ChangeActivity.class);
        type(c, R.id.txt_phoneno, "778612345");
        // The change screen refuses this number with the charging-number alert as soon as it is
        // typed.
        waitFor(() -> c.getString(R.string.act_charging_number_alert).equals(dialogMessage()));

        SIM_3GActivity g = open(menu, R.id.btn_3g_active, SIM_3GActivity.class);
        g.findViewById(R.id.btn_active).performClick();
        // Activating with no number is refused as a wrong phone.
        assertEquals(g.getString(R.string.act_wrong_phone), dialogMessage());
        type(g, R.id.txt_phone_no, "712345678"); // a whole other line at once stays, without looping
        assertEquals("712345678", text(g, R.id.txt_phone_no));
        // None of the refusals reached the server: there is no application and the balance is
        // still 50000.
        assertTrue(sims().applications().isEmpty());
        assertEquals(new BigDecimal("50000"), server.balance("1001"));
    }
}

/*
 * Runs a form that asks to move a line between prepaid and postpaid. Typing or picking a valid
 * 9-digit number starts a background QueryBalance post, and its reply sets MobileType, the
 * direction radios, RuimServiceType and the shown cost. Submit checks the form, saves a local row
 * under a "-"-prefixed id, then posts the photo as JSON and swaps in the server id when the post
 * succeeds. Saved rows are read through one shared Cursor that GetApplication and BakApplication
 * step through. Withdraw asks for confirmation and then calls Reject, which marks the row with
 * status 3. All these paths read and write the fields AppStatus, URI, MobileType and
 * RuimServiceType.
 */
package com.fenrirel.app;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.ImageResize;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.cyvatix.lib.WebSet;
import com.cyvatix.lib.WebSetListener;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements WebListener so that the QueryBalance post started in postQueryBalance reports back to
 * OnWebPostResult and OnWebPostFail in this class. The submit and withdraw posts use their own
 * anonymous listeners instead.
 */
public class SIM_ChangeActivity extends BaseActivity implements WebListener {
    private ImageResize IR;
    public static final int REQUEST_CODE = 111;
    /**
     * Read in onCreate for the toolbar title and copied into SearchActivity.TITLE when contacts
     * are loaded. The only assignment in this class is the initializer.
     */
    public static String TITLE = "";
    public static String[] messages;
    // Camera activity request codes
    public static final int CAMERA_PIC3_REQUEST = 3;
    public static final int CAMERA_PIC2_REQUEST = 2;
    /**
     * Passed as the gallery tag by the photo button; loadimage shows a picked image only when the
     * tag is 1.
     */
    public static final int CAMERA_PIC1_REQUEST = 1;

    public static final int SELECT_PICTURE3 = 6;
    public static final int SELECT_PICTURE2 = 5;
    public static final int SELECT_PICTURE1 = 4;
    Button btnCameFace1;
    ImageButton btnBack;
    ImageButton btnNext;
    Button btnReset;
    Button btnSubmit;
    Button btnFallBack;
    ImageButton btnFace1;
    RadioButton rdoPreToPost;
    RadioButton rdoPostToPre;
    EditText txtPhoneNo;
    private Context ctx;
    /**
     * Uri of the current photo. The gallery callback sets it, and so does each browsed row (from
     * its PersIMG1 column). It stays null until one of these happens. saveApplication stores it
     * and post() encodes it.
     */
    private Uri URI = null;
    private File actualImage;
    private File compressedImage;
    private WebAPIAsync postAsync;
    private TextView txtAppNo;
    private TextView txtAmount;
    ImageButton loadButton;
    private TextView txtSubcriberName;
    private ProgressDialog progress;
    /**
     * Reused for every save. Each save puts the same eight keys again, so values from an earlier
     * save are always overwritten rather than carried over.
     */
    private ContentValues values = new ContentValues();
    /**
     * Browse cursor over saved rows. GetApplication opens it on first use, onDestroy closes it,
     * and doNew leaves its position as it is.
     */
    private Cursor c;
    private DBHelper DB;
    /**
     * 0 for a new form, 1 after a successful submit, 3 after a withdraw; a browsed row brings its
     * own stored value. The phone watcher only queries while it is below 2, and Reset deletes
     * instead of clearing when it is 3.
     */
    int AppStatus = 0;
    /**
     * "0" until a query reply or a browsed row sets it. It is sent inside the query message and
     * chooses the AppType code pair in saveApplication.
     */
    private String MobileType;
    private String OperAmount = "";
    /**
     * "48" when MobileType is "1", otherwise "49". It stays unset until a query reply or a browsed
     * row arrives, and isCorrectDate and post() both use it.
     */
    private String RuimServiceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_sim);
        ctx = this;
        DB = new DBHelper(ctx);
        IR = new ImageResize(ctx);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        final TextView txtTitle = (TextView) toolbar.findViewById(R.id.title_text);
        txtTitle.setText(TITLE);
        // The balance shown here comes from the static WebAPIAsync.USERBAL, which the success
        // handlers of the submit and withdraw posts overwrite.
        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
        // back button
        ImageButton back = (ImageButton) toolbar.findViewById(R.id.btn_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Sets up ZXing's display options, which CaptureActivity needs when Sacn starts it.
        ZXingLibrary.initDisplayOpinion(this);
        txtPhoneNo = (EditText) findViewById(R.id.txt_phoneno);
        btnCameFace1 = (Button) findViewById(R.id.sim_btn_came_face1);
        btnCameFace1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the gallery with tag 1. The chosen image comes back through the
                // GalleryListener registered further down, not through onActivityResult.
                doGallery(CAMERA_PIC1_REQUEST);
            }
        });
        txtAmount = (TextView) findViewById(R.id.txt_oper_amount);
        txtAppNo = (TextView) findViewById(R.id.txt_sim_app_id);
        btnNext = (ImageButton) findViewById(R.id.btn_next_app);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetApplication();
            }
        });
        btnBack = (ImageButton) findViewById(R.id.btn_back_app);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BakApplication();
            }
        });
        btnFace1 = (ImageButton) findViewById(R.id.sim_btn_pers_face1);

        rdoPreToPost = (RadioButton) findViewById(R.id.sim_rdo_prepaid_to_postpaid);
        rdoPostToPre = (RadioButton) findViewById(R.id.sim_rdo_postpaid_to_prepaid);

        btnReset = (Button) findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a withdrawn application (status 3) is on screen, Reset deletes its local
                // row. In every other state it just clears the form for a new entry.
                if (AppStatus == 3) {
                    delApp();
                } else {
                    doNew();
                    txtPhoneNo.requestFocus();
                }
            }
        });
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit is disabled before any checks so a second tap cannot start a second save
                // and post. Failed checks and exceptions turn it back on.
                btnSubmit.setEnabled(false);
                try {
                    if (isCorrectDate()) {
                        // The local id is "-" plus DBHelper.Rand(); for example, a Rand value of
                        // 4821 gives "-4821". UpdateApp later finds this row through that OurOID
                        // and the negative AppId. Any exception thrown inside saveApplication,
                        // such as one from a missing URI, lands in the catch below.
                        if (saveApplication("-" + DBHelper.Rand())) post();
                    } else btnSubmit.setEnabled(true);
                } catch (Exception e) {
                    btnSubmit.setEnabled(true);
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));
                }
            }
        });
        btnFallBack = (Button) findViewById(R.id.btn_fall_back);
        btnFallBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Withdraw stays disabled while the confirmation is shown. It is enabled again on
                // an exception here, by "No", or by the server reply.
                btnFallBack.setEnabled(false);
                try {
                    ConfirmFallBack();
                } catch (Exception e) {
                    btnFallBack.setEnabled(true);
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));
                }
            }
        });
        // Registers a static callback with GalleryActivity. For a validated pick, IR.Do turns the
        // image into the Uri kept in URI, and loadimage then shows it on the face button.
        GalleryActivity.DoConfirm(new GalleryListener() {
            @Override
            public void DoSelect(boolean isValidated, Object values, int tag, Uri IMAGE) {
                if (isValidated) {
                    URI = IR.Do(IMAGE, tag, "file");
                    loadimage(tag, values);
                }
            }
        });

        txtSubcriberName = (TextView) findViewById(R.id.txt_subscriber_name);

        loadButton = (ImageButton) findViewById(R.id.btn_load_contacts);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadContactActivity(txtTitle.getText().toString());
            }
        });
        // Runs only after every view used by doNew has been looked up. btnFallBack is not touched
        // by doNew, so it keeps its layout state here.
        doNew();
        btnFace1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview activity gets its bitmap and title through static fields set just
                // before it starts. The bitmap is null when the button has no image.
                SIM_ImagePriview.IMAGE = getBitmap(btnFace1);
                SIM_ImagePriview.TITLE = ctx.getResources().getString(R.string.sim_image_priview_title);
                Intent myIntent = new Intent(ctx, SIM_ImagePriview.class);
                ctx.startActivity(myIntent);
            }
        });
        txtPhoneNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.equals("") || s.length() == 0) setLogo("");
                else {
                    // setLogo may rewrite the text, which calls this watcher again with the
                    // shorter value. For example, typing "75" becomes "7".
                    setLogo(s.toString());
                    // The query only runs at exactly 9 characters and while the form has not been
                    // submitted. The balance must be at least 10 after thousands separators are
                    // removed; for example, "1,250.00" becomes 1250.0.
                    if (s.length() == 9 && AppStatus < 2) {
                        if (Double.parseDouble(WebAPIAsync.USERBAL.replace(",", "")) >= 10)
                            startQuery();
                        else
                            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));

                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        txtPhoneNo.requestFocus();
    }

    /**
     * Enforces the "77" prefix while typing. "5" clears the field. "7" is kept. "78" is cut back
     * to "7" with the cursor after it. A first character other than 7 with a longer value clears
     * the field. Each setText here fires the watcher again with the corrected text.
     */
    private void setLogo(String Number) {
        if (Number.length() >= 2) {
            if (!Number.substring(0, 2).equals("77")) {
                if (txtPhoneNo.getText().toString().startsWith("7")) {
                    txtPhoneNo.setText(Number.substring(0, 1));
                    txtPhoneNo.setSelection(1);
                } else {
                    txtPhoneNo.setText("");
                }
            }
        } else {
            if (Number.length() >= 1 && !Number.substring(0, 1).equals("7")) {
                txtPhoneNo.setText("");
            }
        }
    }

    /*
     * Show Contact List
     *
     * */
    private void loadContactActivity(final String Title) {
        // The progress dialog stays up until the background thread below sees
        // SearchActivity.ISDONE.
        StartWatingProgress(ctx.getResources().getString(R.string.act_loadin_id));
        SearchActivity.OnSelectedItem(new SelectItemListener() {
            @Override
            public void OnSelectedItem(ContactItem item) {
                // Spaces, dashes and parentheses are removed first. A number starting with
                // "00967", "967" or "+967" is then cut to its last 9 characters. For example,
                // "+967 77-123-4567" becomes "+967771234567" and then "771234567". Setting the
                // field fires the watcher, which queries when the result has 9 digits.
                String default_number = item.getDefaultPhone();
                default_number = default_number.replace(" ", "");
                default_number = default_number.replace("-", "");
                default_number = default_number.replace("(", "");
                default_number = default_number.replace(")", "");
                String number = "";
                if (default_number.startsWith("00967") || default_number.startsWith("967") || default_number.startsWith("+967")) {
                    final int length = default_number.length();
                    number = default_number.substring(length - 9, length);
                } else {
                    number = default_number;
                }
                final String NAME = item.getContactName();
                final String NUMBER = number;
                txtSubcriberName.setText(NAME);
                txtPhoneNo.setText(NUMBER);
            }
        });
        // Polls ISDONE every 10 ms on a separate thread, then closes the dialog and starts
        // SearchActivity. The filter patterns use % wildcards for the listed number prefixes next
        // to an empty entry.
        Thread td = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!SearchActivity.ISDONE) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                progress.dismiss();
                SearchActivity.TYPE = 1;
                SearchActivity.TITLE = TITLE;
                SearchActivity.TYPE = 2;
                SearchActivity.FILTERVALUES = new String[]{"", "77%", "+96777%", "0096777%"};
                Intent myIntent = new Intent();
                myIntent = new Intent(ctx, SearchActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(myIntent);
            }
        });
        td.start();

    }

    /**
     * Clears the form for a new entry. MobileType goes back to "0" until a query reply arrives.
     * The postpaid-to-prepaid choice stays disabled because the server reply decides the
     * direction. AppStatus goes back to 0 (a new form); the browse cursor is not reset here.
     */
    private void doNew() {
        // Setting empty text fires the watcher, whose empty branch calls setLogo with an empty
        // string; that changes nothing.
        txtPhoneNo.setText("");
        txtAppNo.setText("");
        txtAmount.setText("");
        rdoPreToPost.setChecked(true);
        rdoPostToPre.setChecked(false);
        btnFace1.setImageBitmap(null);
        btnSubmit.setEnabled(true);
        MobileType = "0";
        rdoPostToPre.setEnabled(false);
        AppStatus = 0;
        setButtonLabel();
    }

    // close the activity when the user presses the back button
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closes the browse cursor, so it is released even if the user never reached the end of
        // it.
        if (c != null) {
            c.close();
            c = null;
        }
        super.onDestroy();
    }
    /**************************************
     * Image selection area
     */

    /**
     * Show select image activity
     *
     * @param Request tag of the image to select
     */
    private void doGallery(int Request) {
        // GalleryActivity.Tag is a static field and is set before the start. The GalleryListener
        // from onCreate receives a tag, and loadimage shows the image only for tag 1.
        GalleryActivity.Tag = Request;
        Intent myIntent = new Intent(ctx, GalleryActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(myIntent);
    }

    private void Sacn() {
        // Starts ZXing's CaptureActivity for a result under REQUEST_CODE, which onActivityResult
        // checks.
        Intent intent = new Intent(getApplication(), CaptureActivity.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only scan results are handled here. A reply with no extras returns early, and only
        // result_type 1 carries a result_string.
        if (requestCode == REQUEST_CODE) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras == null) {
                    return;
                }
                if (extras.getInt("result_type") == 1) {
                    String result = extras.getString("result_string");
                }
            }
        }
    }

    /**
     * For tag 1, the image at URI is decoded through MediaStore and shown. Any other tag clears
     * the button. A failed decode is ignored, so the button keeps its earlier image.
     */
    private void loadimage(int Tag, Object values) {
        Bitmap bitmap = null;
        try {
            if (Tag == 1) {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), URI);
                btnFace1.setImageBitmap(bitmap);
            } else {
                btnFace1.setImageBitmap(null);
            }
        } catch (Exception er) {
        }
    }

    /**
     * If the IOException is caught, bitmap stays null, so the button ends up cleared rather than
     * left unchanged.
     */
    private void setImage(Uri URI, ImageButton imageButton) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), URI);

        } catch (IOException e) {
            e.printStackTrace();
        }
        imageButton.setImageBitmap(bitmap);
    }

    /***
     * BackgroundQuery
     */
    private void startQuery() {
        // The Handler is created on the calling thread, the UI thread when the watcher starts
        // this. The posted runnable therefore runs on the UI thread, where touching views and
        // showing dialogs is allowed.
        final Handler myHandler = new Handler();
        Thread td = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                myHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // AppStatus is checked again here because it can change between the
                        // watcher firing and this runnable running.
                        if (AppStatus > 1) return;
                        if (isCorrectPhone())
                            try {
                                String Sender = txtPhoneNo.getText().toString();
                                if (Sender.startsWith("77")) {
                                    String Parser = ctx.getResources().getString(R.string.smstext_parser);
                                    // The fields are joined by the parser string from resources.
                                    // "*SEQUNCE*" is a placeholder that postQueryBalance replaces
                                    // with WebAPIAsync.SEQ(). The fields are the password,
                                    // sequence, number, "005", "0", device ESN, MobileType and
                                    // "0".
                                    String msg = WebAPIAsync.USERPWD + Parser + "*SEQUNCE*" + Parser + txtPhoneNo.getText().toString() + Parser + "005" + Parser + "0" + Parser + Crypto.getDeviceESN(ctx) + Parser + MobileType + Parser + "0";
                                    StartWatingProgress(ctx.getResources().getString(R.string.act_sending_id));
                                    postQueryBalance(WebAPIAsync.USERID, msg);
                                }
                            } catch (Exception e) {
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                                e.printStackTrace();
                            }
                    }
                });
            }
        });
        td.start();

    }

    private void StartWatingProgress(String Tiltle) {
        // A new dialog is built on every call and replaces the field, so dismiss() only closes the
        // latest one. The theme id is parsed from a string resource, and because the dialog is not
        // cancelable only dismiss() closes it.
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(Tiltle);
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }
    /**
     * Check if the entered phone number is valid or not
     *
     * @return true if the number is valid
     */
    private boolean isCorrectPhone() {
        // Checks run in order. Empty text is rejected. Anything not exactly 9 long is rejected,
        // which also keeps the substring calls below in range. "7786…" gets its own alert, and
        // "777777777" or any number not starting with "77" is rejected. For example, "771234567"
        // passes and "778612345" fails.
        WebAPIAsync.HideSoftKeyboard(this);
        String Number = txtPhoneNo.getText().toString();
        if (!Number.isEmpty() && !Number.trim().equals("")) {
            if (Number.length() != 9) {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
                return false;
            }

            if (Number.substring(0, 4).equals("7786")) {
                //This service not allowed for this number;
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_charging_number_alert), ctx.getResources().getString(R.string.act_warning));
                return false;
            }

            if (Number.substring(0, 2).equals("77") && !Number.equals("777777777")) {

                return true;
            } else {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
                return false;
            }
        } else {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
            return false;
        }
    }

    public void postQueryBalance(String UserID, String OperTxt) {
        // Without permission, only the progress dialog is closed and nothing is posted. Each
        // parameter is sent as "Name;value". The token is the message with the sequence filled in,
        // encrypted with ENCKEY.
        boolean isConnected = WebAPIAsync.isPermitted(ctx, 1);
        if (isConnected) {
            String[] Param = new String[3];
            Param[0] = "QueryBalance";
            Param[1] = "UserID;" + UserID;
            OperTxt = OperTxt.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
            try {
                Param[2] = "UserToken;" + Crypto.Encrypt(OperTxt, WebAPIAsync.ENCKEY);
                postAsync = new WebAPIAsync(this);
                // WebAPIAsync.CONTEXT is static and is set before execute, and the reply comes
                // back to this activity's OnWebPostResult.
                WebAPIAsync.CONTEXT = ctx;
                postAsync.PostMethod = Param[0];
                postAsync.execute(Param);
            } catch (Exception e) {
                e.printStackTrace();
                dismiss();
                WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        } else dismiss();

    }

    @Override
    public void OnWebPostResult(String PostMethod, String Response) {
        // The reply is split on the same parser string that joins outgoing fields. An "OK" or
        // "HOLD" first field counts as success. Only a reply whose PostMethod equals
        // "QueryBalanceResponse", ignoring case, updates the form.
        dismiss();
        String Parser = ctx.getResources().getString(R.string.smstext_parser);
        String prefix_post = ctx.getResources().getString(R.string.act_serv_pstpid);
        String prefix_pre = ctx.getResources().getString(R.string.act_serv_prepid);
        String a[] = Response.split(Parser);
        String bassemoth = "QueryBalanceResponse".toUpperCase();
        if (a[0].toUpperCase().equals("OK") || a[0].toUpperCase().equals("HOLD")) {
            if (PostMethod.toUpperCase().equals(bassemoth.toUpperCase())) {
                // The third field gives the line type. "1" selects postpaid-to-prepaid with
                // service "48"; anything else selects prepaid-to-postpaid with "49". The cost for
                // that service is then read from the local code table and shown.
                MobileType = a[2];
                if (MobileType.equals("1")) {
                    rdoPreToPost.setChecked(false);
                    rdoPostToPre.setChecked(true);
                    RuimServiceType = "48";
                } else {
                    rdoPreToPost.setChecked(true);
                    rdoPostToPre.setChecked(false);
                    RuimServiceType = "49";
                }
                OperAmount = DB.GetValueOfCode(RuimServiceType, "SALESSERVICECOST", false);
                txtAmount.setText(OperAmount);

            }
        } else if (a.length >= 3)
            WebAPIAsync.showAlertDialog(ctx, "(" + a[1] + "): " + a[2], ctx.getResources().getString(R.string.act_fail));
        else
            WebAPIAsync.showAlertDialog(ctx, Response, ctx.getResources().getString(R.string.act_fail));
    }

    /**
     * Safe to call when no dialog was ever shown, since the progress field may still be null.
     */
    private void dismiss() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    /*
        * post the sales request (service type and mobile number) to the server for processing
        */
    public void post_old() {
        StartWatingProgress(ctx.getResources().getString(R.string.act_sending_id));
        String Parser = ctx.getResources().getString(R.string.smstext_parser);
        String Token = WebAPIAsync.USERPWD + Parser + WebAPIAsync.SEQ() +
                Parser + "DoSales" + Parser + Crypto.getDeviceESN(ctx);
        String OperToken = RuimServiceType + Parser + txtPhoneNo.getText().toString().trim();
        String[] Param = new String[4];
        Param[0] = App.iService;
        Param[1] = "UserID;" + WebAPIAsync.USERID;
        try {
            Param[2] = "UserToken;" + Crypto.Encrypt(Token, WebAPIAsync.ENCKEY);
            Param[3] = "OperationToken;" + Crypto.Encrypt(OperToken, WebAPIAsync.ENCKEY);
            WebAPIAsync post = new WebAPIAsync(new WebListener() {
                @Override
                public void OnWebPostResult(String PostMethod, String responseMessage) {
                    String Parser = ctx.getResources().getString(R.string.smstext_parser);
                    String a[] = responseMessage.split(Parser);
                    if (a[0].toUpperCase().equals("OK") || a[0].toUpperCase().equals("HOLD")) {
                        WebAPIAsync.USERBAL = a[2].replace(",", "");
                        MainActivity.setUserbal();
                        setUserbal();
                        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                        try {
                            saveApplication(a[1]);
                            DoUpload();
                        } catch (IOException ex) {
                            dismiss();
                            ex.printStackTrace();
                        }

                    } else {
                        btnSubmit.setEnabled(true);
                        dismiss();
                        if (a.length >= 3)
                            WebAPIAsync.showAlertDialog(ctx, "(" + a[1] + "): " + a[2], ctx.getResources().getString(R.string.act_warning));
                        else
                            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));
                        // WebAPIAsync.DESEQ() is called only when the error text contains
                        // "ECONNRESET".
                        if (a.length >= 3 && a[2].toUpperCase().contains("ECONNRESET")) WebAPIAsync.DESEQ();
                    }
                }

                @Override
                public void OnWebPostFail() {
                    dismiss();
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                }

                @Override
                public void OnWebPostSent(String Status) {

                }
            });
            post.PostMethod = Param[0];
            post.execute(Param);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * DataHelper.DoSync runs on a new thread that nobody waits for. Its result never reaches this
     * screen.
     */
    private void DoUpload() {
        final DataHelper DH = new DataHelper(ctx);
        Thread td = new Thread() {
            public void run() {
                DH.DoSync();
            }
        };
        td.start();
    }

    /*
           * Delete the current application
           *
           */
    private void delApp() {
        // Only acts on a withdrawn application with a non-empty id. If the delete fails, the form
        // stays as it is and no message is shown.
        String OurOID = txtAppNo.getText().toString();
        if (AppStatus == 3 && !OurOID.equals("")) {
            boolean isDelete = DB.DeleteSimApp(OurOID);
            if (isDelete) {
                doNew();
                txtPhoneNo.requestFocus();
                return;
            }
        }
    }
    /*
     * Save new Application
     * @OurOID Generated order number
     */

    public boolean saveApplication(String OurOID) throws IOException {
        // A withdrawn application (status 3) on screen, or a row still carrying a local id from an
        // unsent submit, is deleted before the new row is saved, so a resubmission replaces it
        // instead of adding a second row; the form itself stays as it
        // is. Precondition: URI is set, since it is stored as the photo path.
        if (AppStatus == 3 || txtAppNo.getText().toString().startsWith("-")) DB.DeleteSimApp(txtAppNo.getText().toString());
        // AppId and OurOID both start as the local id. UpdateApp later changes only AppId, so
        // OurOID stays the key that links the row back to this submit.
        values.put("AppId", OurOID);
        values.put("OurOID", OurOID);
        values.put("LineType", MobileType);
        values.put("MobileNo", txtPhoneNo.getText().toString());
        // The AppType codes depend on both the line type and the radios. MobileType "1" gives 44
        // for prepaid-to-postpaid and 45 otherwise; other types give 46 or 47. The browse methods
        // read 44 and 46 back as prepaid-to-postpaid.
        if (MobileType.equals("1"))
            values.put("AppType", rdoPreToPost.isChecked() ? "44" : "45");
        else
            values.put("AppType", rdoPreToPost.isChecked() ? "46" : "47");
        values.put("PersIMG1", URI.toString());
        values.put("AppStatus", 1);
        values.put("TransType", 4);
        // Closes any progress dialog before the local write; post() opens a new one right after a
        // successful save.
        dismiss();
        if (DB.SaveNewSim(values)) {
            // The field now holds the local id, so UpdateApp can find the row. If the post fails,
            // the "-" prefix also makes the next saveApplication delete this row first.
            txtAppNo.setText(OurOID);
            return true;
        } else Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Status 3 relabels Submit as resubmit and Reset as delete, which matches the delete branch of
     * the Reset listener. Every other status restores the normal labels.
     */
    private void setButtonLabel() {
        if (AppStatus == 3) {
            btnSubmit.setText(ctx.getResources().getString(R.string.sim_submit_agine));
            btnReset.setText(ctx.getResources().getString(R.string.sim_delete));
            btnSubmit.setTag("3");
            btnReset.setTag("3");
        } else {
            btnSubmit.setTag("1");
            btnReset.setTag("1");
            btnSubmit.setText(ctx.getResources().getString(R.string.sim_submit));
            btnReset.setText(ctx.getResources().getString(R.string.new_account));
        }
    }

    /*
     *Show the next saved application
     *
     * */
    public void GetApplication() {
        // The first call opens the cursor for statuses "3" and "4" and then calls itself once to
        // show the first row. Later calls move forward one row. At the end of the cursor, or when
        // the query returns null, nothing changes.
        String Tag = "";
        if (c != null) {
            if (c.moveToNext()) {
                try {
                    // URI is replaced by the stored photo path, so resubmitting a browsed row
                    // saves and sends that same image.
                    URI = Uri.parse(c.getString(c.getColumnIndex("PersIMG1")));
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), URI);
                    btnFace1.setImageBitmap(bitmap);
                    txtAppNo.setText(c.getString(c.getColumnIndex("AppId")));
                    Tag = c.getString(c.getColumnIndex("AppType"));
                    switch (Tag) {
                        case "44":/*Prepaid > Postpaid*/
                        case "46":
                            rdoPostToPre.setChecked(false);
                            rdoPreToPost.setChecked(true);
                            break;
                        default:
                            rdoPostToPre.setChecked(true);
                            rdoPreToPost.setChecked(false);
                            break;
                    }
                    txtPhoneNo.setText(c.getString(c.getColumnIndex("MobileNo")));
                    MobileType = c.getString(c.getColumnIndex("LineType"));
                    // The service type is rebuilt the same way as in the query reply, so a
                    // resubmit is priced and posted with the row's own type.
                    RuimServiceType = MobileType.equals("1") ? "48" : "49";
                    AppStatus = c.getInt(c.getColumnIndex("AppStatus"));
                    setButtonLabel();
                    // Statuses 1, 2 and 4 allow only withdraw, and status 3 allows only resubmit.
                    // Any other value leaves both buttons as they were.
                    switch (AppStatus) {
                        case 1:
                        case 2:
                            btnSubmit.setEnabled(false);
                            btnFallBack.setEnabled(true);
                            break;
                        case 3:
                            btnSubmit.setEnabled(true);
                            btnFallBack.setEnabled(false);
                            setButtonLabel();
                            break;
                        case 4:
                            btnSubmit.setEnabled(false);
                            btnFallBack.setEnabled(true);
                            break;
                    }
                } catch (Exception er) {
                    // A failure at any step shows its message in a toast. The form may then mix
                    // the fields already set from this row with older ones.
                    Toast.makeText(this, er.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            c = DB.GetSimAppByStatus("3", "4");
            if (c != null) {
                GetApplication();
            }
        }
    }

    /*
         *Show the previous saved application
         *
         * */
    public void BakApplication() {
        // Mirrors GetApplication but going back one row. It does not open the cursor, so it does
        // nothing until GetApplication has run. Before the first row, moveToPrevious fails and the
        // form stays as it is.
        String Tag = "";
        if (c != null) {
            if (c.moveToPrevious()) {
                try {
                    URI = Uri.parse(c.getString(c.getColumnIndex("PersIMG1")));
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), URI);
                    btnFace1.setImageBitmap(bitmap);
                    txtAppNo.setText(c.getString(c.getColumnIndex("AppId")));
                    Tag = c.getString(c.getColumnIndex("AppType"));
                    switch (Tag) {
                        case "44":/*Prepaid > Postpaid*/
                        case "46":
                            rdoPostToPre.setChecked(false);
                            rdoPreToPost.setChecked(true);
                            break;
                        default:
                            rdoPostToPre.setChecked(true);
                            rdoPreToPost.setChecked(false);
                            break;
                    }
                    txtPhoneNo.setText(c.getString(c.getColumnIndex("MobileNo")));
                    MobileType = c.getString(c.getColumnIndex("LineType"));
                    RuimServiceType = MobileType.equals("1") ? "48" : "49";
                    AppStatus = c.getInt(c.getColumnIndex("AppStatus"));
                    setButtonLabel();
                    switch (AppStatus) {
                        case 1:
                        case 2:
                            btnSubmit.setEnabled(false);
                            btnFallBack.setEnabled(true);
                            break;
                        case 3:
                            btnSubmit.setEnabled(true);
                            btnFallBack.setEnabled(false);
                            setButtonLabel();
                            break;
                        case 4:
                            btnSubmit.setEnabled(false);
                            btnFallBack.setEnabled(true);
                            break;
                    }
                } catch (Exception er) {
                    Toast.makeText(this, er.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Compresses the button's bitmap to JPEG at quality 100. It returns null when there is no
     * drawable or the drawable is not a BitmapDrawable, because the cast exception is swallowed.
     * isCorrectDate uses it only to check that a photo exists.
     */
    private byte[] getImage(ImageButton image) {
        byte[] data = null;
        Drawable myDrawable = image.getDrawable();
        if (myDrawable != null) {
            try {
                Bitmap bitmap = ((BitmapDrawable) myDrawable).getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                data = stream.toByteArray();

            } catch (Exception ex) {

            }
        }
        return data;
    }

    /**
     * Returns the shown bitmap without copying it, or null under the same conditions as getImage.
     */
    private Bitmap getBitmap(ImageButton image) {
        Bitmap bitmap = null;
        Drawable myDrawable = image.getDrawable();
        if (myDrawable != null) {
            try {
                bitmap = ((BitmapDrawable) myDrawable).getBitmap();

            } catch (Exception ex) {

            }
        }
        return bitmap;
    }

    /**
     * Requires a photo, then a phone number, then enough balance. The cost for RuimServiceType is
     * compared with the balance after commas are removed; for example, cost "500" against "1,200"
     * passes because 500 is not above 1200. A parse failure throws into Submit's catch.
     */
    private boolean isCorrectDate() {
        if (getImage(btnFace1) == null) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_imgs), ctx.getResources().getString(R.string.act_error));
            return false;
        }
        if (txtPhoneNo.getText().toString().equals("")) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_mobile_no), ctx.getResources().getString(R.string.act_error));
            return false;
        }
        if (Double.parseDouble(DB.GetValueOfCode(RuimServiceType, "SALESSERVICECOST", true)) > Double.parseDouble(WebAPIAsync.USERBAL.replace(",", ""))) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_error));
            return false;
        }
        return true;
    }
    /*
        * Ask the user to confirm withdrawing the application
        * */

    private void ConfirmFallBack() {
        // "Yes" closes the dialog and calls Reject. "No" and a cancel both turn Withdraw back on,
        // since its click handler turned it off first.
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle(ctx.getResources().getString(R.string.Warning));
        alert.setMessage("هل تريد بالتأكيد سحب الطلب\nسوف يتم إلغاء العملية من النظام");
        alert.setIcon(R.drawable.ic_launcher);
        alert.setPositiveButton(ctx.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Reject();
            }
        });
        alert.setNegativeButton(ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                btnFallBack.setEnabled(true);
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                btnFallBack.setEnabled(true);
            }
        });
        AlertDialog aler = alert.create();
        aler.show();

    }
    private boolean UpdateApp(String AppID) {
        // the current number is the locally generated order id
        String OurOID = txtAppNo.getText().toString();
        // The field shows the server id even when the database update below changes nothing.
        txtAppNo.setText(AppID);
        // Only a row whose OurOID is the local id and whose AppId is still negative is changed.
        // Single quotes are doubled inside the literals. For example, local "-4821" and server
        // "90017" set AppId to '90017' where OurOID is '-4821'.
        String sql = "UPDATE NEW_SIM SET AppId='" + AppID.replace("'", "''") + "' WHERE OurOID='" + OurOID.replace("'", "''") + "' AND CAST(AppId AS INT)<0";
        boolean updated = DB.UpdateApp(sql);
        if (updated) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_do_app_success), ctx.getResources().getString(R.string.act_succes));
            return true;
        } else return false;
    }

    /**
     * Expects that saveApplication has just stored the row and set URI, since the image is read
     * from URI here. The token carries "DoSales", and the operation token is the service type and
     * the trimmed number.
     */
    public void post() {
        StartWatingProgress(ctx.getResources().getString(R.string.act_sending_id));
        String Parser = ctx.getResources().getString(R.string.smstext_parser);
        String Token = WebAPIAsync.USERPWD + Parser + WebAPIAsync.SEQ() +
                Parser + "DoSales" + Parser + Crypto.getDeviceESN(ctx);
        String OperToken = RuimServiceType + Parser + txtPhoneNo.getText().toString().trim();
        // The photo goes out as a base64 string inside a one-element JSON array, under "Images" in
        // the object that is wrapped as "model".
        String[] base64 = {DataHelper.getBase64FromImage(URI, ctx)};
        try {
            String[] Post = new String[2];
            JSONArray ImageArray = new JSONArray(Arrays.asList(base64));
            JSONObject mainObject = new JSONObject();
            mainObject.put("UserID", WebAPIAsync.USERID);
            mainObject.put("UserToken", Crypto.Encrypt(Token, WebAPIAsync.ENCKEY));
            mainObject.put("OperationToken", Crypto.Encrypt(OperToken, WebAPIAsync.ENCKEY));
            mainObject.put("AppId", WebAPIAsync.COMPANYID);
            mainObject.put("Images", ImageArray);
            JSONObject wholeDate = new JSONObject();
            wholeDate.put("model", mainObject);
            Post[0] = "DoRequestOperation";
            Post[1] = wholeDate.toString();
            try {
                WebSet ws = new WebSet(ctx, new WebSetListener() {
                    @Override
                    public void OnWebPostResult(String result, String Method) {
                        dismiss();
                        String Parser = ctx.getResources().getString(R.string.smstext_parser);
                        String[] a = Method.split(Parser);
                        if (a[0].toUpperCase().equals("OK") || a[0].toUpperCase().equals("HOLD")) {
                            // On success the balance is taken from field three, Withdraw is
                            // enabled and the temporary id is replaced by field two. Submit stays
                            // disabled from its click handler, and status 1 restores the normal
                            // labels.
                            WebAPIAsync.USERBAL = a[2].replace(",", "");
                            MainActivity.setUserbal();
                            setUserbal();
                            txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                            btnFallBack.setEnabled(true);
                            try {
                                UpdateApp(a[1]);
                                AppStatus = 1;
                                setButtonLabel();
                            } catch (Exception ex) {
                                dismiss();
                                ex.printStackTrace();
                            }
                        } else {
                            // On failure, Withdraw is turned off and Submit back on. The local row
                            // keeps its "-" id, and the next saveApplication deletes it before
                            // saving a new row.
                            btnFallBack.setEnabled(false);
                            btnSubmit.setEnabled(true);
                            if (a.length >= 3)
                                WebAPIAsync.showAlertDialog(ctx, "(" + a[1] + "): " + a[2], ctx.getResources().getString(R.string.act_warning));
                            else
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));
                            if (a.length >= 3 && a[2].toUpperCase().contains("ECONNRESET")) WebAPIAsync.DESEQ();
                        }
                    }

                    @Override
                    public void OnConfirm(boolean isConfirmed, String msg) {

                    }

                    @Override
                    public void OnWebPostFail() {
                        // When the post cannot be made at all, the buttons are reset as for a
                        // rejected reply.
                        dismiss();
                        btnFallBack.setEnabled(false);
                        btnSubmit.setEnabled(true);
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                    }

                    @Override
                    public void OnWebPostSent(String Status) {

                    }

                    @Override
                    public void OnLoad(boolean isLoaded, String msg) {

                    }
                });

                ws.execute(Post);
            } catch (Exception e) {
                btnFallBack.setEnabled(false);
                btnSubmit.setEnabled(true);
                e.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        } catch (Exception e) {
            btnFallBack.setEnabled(false);
            btnSubmit.setEnabled(true);
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * The token carries "RejectSales". The operation token is only the id shown in the form,
     * encrypted, so a browsed or just-submitted application must be on screen.
     */
    public void Reject() {
        StartWatingProgress(ctx.getResources().getString(R.string.act_sending_id));
        String Parser = ctx.getResources().getString(R.string.smstext_parser);
        String Token = WebAPIAsync.USERPWD + Parser + WebAPIAsync.SEQ() +
                Parser + "RejectSales" + Parser + Crypto.getDeviceESN(ctx);
        try {
            String[] Post = new String[2];
            JSONObject mainObject = new JSONObject();
            mainObject.put("UserID", WebAPIAsync.USERID);
            mainObject.put("UserToken", Crypto.Encrypt(Token, WebAPIAsync.ENCKEY));
            mainObject.put("OperationToken", Crypto.Encrypt(txtAppNo.getText().toString(), WebAPIAsync.ENCKEY));
            mainObject.put("AppId", WebAPIAsync.COMPANYID);
            JSONObject wholeDate = new JSONObject();
            wholeDate.put("model", mainObject);
            Post[0] = "DoRequestOperation";
            Post[1] = wholeDate.toString();
            try {
                WebSet ws = new WebSet(ctx, new WebSetListener() {
                    @Override
                    public void OnWebPostResult(String result, String Method) {
                        dismiss();
                        String Parser = ctx.getResources().getString(R.string.smstext_parser);
                        String[] a = Method.split(Parser);
                        if (a[0].toUpperCase().equals("OK") || a[0].toUpperCase().equals("HOLD")) {
                            // On success the balance is updated and the row named in field two is
                            // marked status 3 in the local database. Setting AppStatus to 3
                            // switches Reset to delete and Submit to resubmit.
                            WebAPIAsync.USERBAL = a[2].replace(",", "");
                            MainActivity.setUserbal();
                            setUserbal();
                            txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                            btnFallBack.setEnabled(true);
                            try {
                                btnSubmit.setEnabled(true);
                                btnFallBack.setEnabled(false);
                                DB.UpdateSimApp(a[1], "3");
                                AppStatus = 3;
                                setButtonLabel();
                                WebAPIAsync.showAlertDialog(ctx, "تم سحب الطلب", ctx.getResources().getString(R.string.act_succes));
                            } catch (Exception ex) {
                                dismiss();
                                ex.printStackTrace();
                            }
                        } else {
                            // If the withdraw is refused or fails, Withdraw stays available and
                            // Submit stays off, so the same application can be withdrawn again.
                            btnFallBack.setEnabled(true);
                            btnSubmit.setEnabled(false);
                            if (a.length >= 3)
                                WebAPIAsync.showAlertDialog(ctx, "(" + a[1] + "): " + a[2], ctx.getResources().getString(R.string.act_warning));
                            else
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));
                            if (a.length >= 3 && a[2].toUpperCase().contains("ECONNRESET")) WebAPIAsync.DESEQ();
                        }
                    }

                    @Override
                    public void OnConfirm(boolean isConfirmed, String msg) {

                    }

                    @Override
                    public void OnWebPostFail() {
                        dismiss();
                        btnFallBack.setEnabled(true);
                        btnSubmit.setEnabled(false);
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                    }

                    @Override
                    public void OnWebPostSent(String Status) {

                    }

                    @Override
                    public void OnLoad(boolean isLoaded, String msg) {

                    }
                });

                ws.execute(Post);
            } catch (Exception e) {
                e.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    @Override
    public void OnWebPostFail() {
        // A QueryBalance post that fails only closes the progress dialog. MobileType, the radios
        // and the cost keep their earlier values.
        dismiss();
    }

    @Override
    public void OnWebPostSent(String Status) {
    }
}

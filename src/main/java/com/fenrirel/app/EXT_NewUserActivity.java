/*
 * Collects an account-opening request (login id and password, names, contact numbers, job,
 * address, province and administration, and an identity document with its type, number, issue
 * place, issue date and up to two images), checks it field by field, and posts it as JSON to a web
 * service. onCreate wires the views and registers listeners on the static hooks of
 * PickerDateActivity and GalleryActivity. doDatePicker and doGallery set those classes' static Tag
 * before starting them, and the listeners use that tag to route the returned date or image to the
 * right field. Submitting disables the button, runs isCorrectDate and then post, which sends the
 * request through WebSet and handles the reply in its callbacks. Each spinner's chosen value is
 * kept in the spinner's tag, and both validation and the JSON model read it from there.
 */
package com.fenrirel.app;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvino.lib.Crypto;
import com.valvino.lib.DialogListener;
import com.valvino.lib.ImageResize;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.iDialog;
import com.cyvatix.lib.WebSet;
import com.cyvatix.lib.WebSetListener;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EXT_NewUserActivity extends AppCompatActivity {
    /**
     * Toolbar title, written into the toolbar's title text view during onCreate.
     */
    public static String TITLE = "طلب فتح حساب";
    /**
     * Request codes checked in onActivityResult. Any code up to CAMERA_PIC2_REQUEST takes the
     * photo branch, but only CAMERA_PIC1_REQUEST loads a bitmap there.
     */
    public static final int CAMERA_PIC1_REQUEST = 1;
    public static final int CAMERA_PIC2_REQUEST = 2;
    public static String[] messages;
    Button btnCameFace1, btnCameFace2, btnSubmit, btnReset;
    ImageButton btnFace1, btnFace2;
    EditText txtUserId, txtUserPwd, txtConfPwd;
    EditText txtCommName, txtFullName, txtMobile, txtTele, txtEmail, txtJob;
    /**
     * The chosen item's value is stored in each spinner's tag. An empty string means nothing is
     * selected, and doNew and the selection listeners keep it that way.
     */
    EditSpinner spnProv, spnGove;
    EditText txtIssuePlace;
    TextView txtIssueDate;
    EditText txtAddress, txtPersNo;
    EditSpinner spnPersType;

    /**
     * Uris of the processed identity images for slots 1 and 2. They are null until the gallery
     * listener stores a result, and doNew resets them to null.
     */
    private Uri URI1, URI2;
    private Context ctx;
    private Toolbar toolbar;
    private Cursor c;
    private DBHelper DB;
    private ImageResize IR;
    /**
     * Form mode. doNew sets it to 1. When it is 3, setButtonLabel shows resubmit and delete
     * labels, and the reset button asks for confirmation instead of clearing the form.
     */
    private int AppStatus = 0;
    /**
     * A new dialog is created by each StartWatingProgress call and closed through dismiss.
     */
    private ProgressDialog progress;
    private String APP_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user);
        ctx = this;
        DB = new DBHelper(ctx);
        IR = new ImageResize(ctx);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title_text);
        title.setText(TITLE);
        ImageButton imgButton = (ImageButton) toolbar.findViewById(R.id.action_bar_home);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Prepares the ZXing library's display settings before CaptureActivity can be started from
        // Sacn.
        ZXingLibrary.initDisplayOpinion(this);
        spnPersType = (EditSpinner) findViewById(R.id.spn_pers_type);
        // Not editable, so only one of the three list entries can be chosen and the tag always
        // holds one of their values.
        spnPersType.setEditable(false);
        btnCameFace1 = (Button) findViewById(R.id.sim_btn_came_face1);
        btnCameFace1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Slot 1 sends the picked image to URI1 and btnFace1; slot 2 (below) sends it to
                // URI2 and btnFace2.
                doGallery(1);
            }
        });
        btnCameFace2 = (Button) findViewById(R.id.sim_btn_came_face2);
        btnCameFace2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doGallery(2);
            }
        });

        txtAddress = (EditText) findViewById(R.id.txt_user_adrs);
        txtUserId = (EditText) findViewById(R.id.txt_user_id);
        txtUserPwd = (EditText) findViewById(R.id.txt_user_pwd);
        txtConfPwd = (EditText) findViewById(R.id.txt_conf_pwd);
        txtFullName = (EditText) findViewById(R.id.txt_full_name);
        txtCommName = (EditText) findViewById(R.id.txt_comm_name);
        txtMobile = (EditText) findViewById(R.id.txt_user_mobile);
        txtTele = (EditText) findViewById(R.id.txt_user_tel);
        txtEmail = (EditText) findViewById(R.id.txt_user_email);
        txtJob = (EditText) findViewById(R.id.txt_user_job);
        spnProv = (EditSpinner) findViewById(R.id.txt_user_prov);
        spnGove = (EditSpinner) findViewById(R.id.txt_user_gove);
        spnProv.setEditable(false);
        spnGove.setEditable(false);
        txtIssuePlace = (EditText) findViewById(R.id.txt_issue_place);
        txtIssueDate = (TextView) findViewById(R.id.txt_issue_date);
        btnFace1 = (ImageButton) findViewById(R.id.sim_btn_pers_face1);
        btnFace2 = (ImageButton) findViewById(R.id.sim_btn_pers_face2);
        txtPersNo = (EditText) findViewById(R.id.txt_pers_no);

        btnReset = (Button) findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In any mode other than 3, reset simply clears the form.
                if (AppStatus != 3)
                    doNew();
                else {
                    String message = ctx.getResources().getString(R.string.sim_del_app_alert);
                    iDialog.OnSelect(new DialogListener() {
                        @Override
                        public void OnSelected(boolean bol) {
                            if (bol) {
                                WebAPIAsync.CONTEXT = ctx;
                            }
                        }
                    });
                    iDialog.showQuestionDialog(ctx, message + ctx.getResources().getString(R.string.act_qMark), ctx.getResources().getString(R.string.act_warning), ctx.getResources().getString(R.string.act_yes), ctx.getResources().getString(R.string.act_no));
                }
            }
        });
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled before validation so repeated taps cannot send the
                // request twice. Every failure path re-enables it; a successful reply leaves it
                // disabled.
                btnSubmit.setEnabled(false);
                try {
                    // isCorrectDate shows its own alert for the first bad field, so only the
                    // button needs restoring here.
                    if (isCorrectDate())
                        post();
                    else
                        btnSubmit.setEnabled(true);
                } catch (Exception ex) {
                    // Catches exceptions thrown outside post's own try blocks, such as one from
                    // building the progress dialog, and shows a generic failure alert.
                    btnSubmit.setEnabled(true);
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));
                }
            }
        });

        ((Button) findViewById(R.id.btn_issue_date)).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onClick(View view) {
                doDatePicker(1);
            }
        });
        // One listener on the picker's static hook serves this screen. Tag 1 is the only tag
        // doDatePicker is called with here, and the returned string is shown exactly as received.
        PickerDateActivity.DateSelected(new PickDateListener() {
            @Override
            public void DateSelected(boolean Result, String Date, int Tag) {
                if (Tag == 1)
                    txtIssueDate.setText(Date);
            }

            @Override
            public void DidCancel() {

            }
        });
        // When bol is false the slot is left unchanged. Tag 1 fills URI1 and any other tag fills
        // URI2, in each case with the Uri returned by IR.Do. loadimage then shows the picture, or
        // clears the preview when message is null.
        GalleryActivity.DoConfirm(new GalleryListener() {
            @Override
            public void DoSelect(boolean bol, Object message, int tag, Uri URI) {
                if (bol) {
                    if (tag == 1)
                        URI1 = IR.Do(URI, tag, "file");
                    else
                        URI2 = IR.Do(URI, tag, "file");
                    loadimage(tag, message);
                }
            }
        });
        // The spinners are filled first; doNew then clears their text and tags, so the form opens
        // with no selection and AppStatus set to 1.
        InitSpnner();
        InitProvSpnner();
        doNew();
        txtUserId.requestFocus();
    }

    private void doDatePicker(final int tag) {
        // The static Tag must be set before the activity starts, because the picker reports it
        // back to the listener registered in onCreate. NEW_TASK is added because the activity is
        // started through the stored context.
        PickerDateActivity.Tag = tag;
        Intent intent = new Intent(ctx, PickerDateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @SuppressLint("SimpleDateFormat")
    private void loadDate(final Button ibutton) {
        // Today's date is used as the dialog's starting point. It is formatted as dd/MM/yyyy,
        // passed through DB.translateNum, and split on the slashes.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String sday = df.format(Calendar.getInstance().getTime());
        sday = DB.translateNum(sday);
        String[] darray = sday.split("/");
        int pyear = 2019;
        int pmonth = 1;
        int pday = 1;

        // If a part fails to parse, the preset year, month and day stay in use instead of ending
        // the method.
        try {
            pyear = Integer.parseInt(darray[2]);
            // DatePickerDialog counts months from zero, so one is subtracted here and onDateSet
            // adds it back.
            pmonth = Integer.parseInt(darray[1]) - 1;
            pday = Integer.parseInt(darray[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatePickerDialog mDatePickerDialog = new DatePickerDialog(ctx, 3, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                StringBuilder ssb = new StringBuilder();
                // The date is written as year/month/day with zero padding. For example, month
                // index 0 and day 5 become "/01/05" after a four-digit year. The translated string
                // goes into both the button's text and its tag.
                ssb.append(String.format("%04d", view.getYear()) + "/"
                        + String.format("%02d", (view.getMonth() + 1)) + "/"
                        + String.format("%02d", view.getDayOfMonth()));
                String sdate = DB.translateNum(ssb.toString());
                ibutton.setText(sdate);
                ibutton.setTag(sdate);
            }
        }, pyear, pmonth, pday);
        mDatePickerDialog.show();
    }

    /**
     * Tags are reset to "" as well as the text, because validation and post read the selections
     * from the tags. Clearing the Uris also drops any images from the next request.
     */
    private void doNew() {
        txtUserPwd.setText("");
        txtUserId.setText("");
        txtPersNo.setText("");
        txtConfPwd.setText("");
        spnPersType.setText("");
        spnPersType.setTag("");
        txtMobile.setText("");
        txtFullName.setText("");
        txtCommName.setText("");
        txtTele.setText("");
        txtJob.setText("");
        txtIssueDate.setText("");
        txtIssuePlace.setText("");
        spnGove.setText("");
        spnGove.setTag("");
        spnProv.setText("");
        spnProv.setTag("");
        txtAddress.setText("");
        URI1 = null;
        URI2 = null;
        btnFace1.setImageBitmap(null);
        btnFace2.setImageBitmap(null);
        AppStatus = 1;
        btnSubmit.setEnabled(true);
        setButtonLabel();
    }

    /**
     * Mode 3 gives resubmit and delete labels with tag "3". Every other mode gives submit and
     * new-account labels with tag "1".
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

    private void doGallery(int position) {
        // The same static-tag pattern as doDatePicker. Position 1 or 2 selects which image slot
        // the gallery listener fills.
        GalleryActivity.Tag = position;
        Intent intent = new Intent(ctx, GalleryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    private void Sacn(int REQUEST_CAMERA_CODE) {
        // Starts the ZXing scanner with the given request code. Its result comes back through
        // onActivityResult.
        Intent intent = new Intent(getApplication(), CaptureActivity.class);
        startActivityForResult(intent, REQUEST_CAMERA_CODE);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 1 and 2 come here. Code 1 reloads the btnFace1 preview from URI1, and a failure to
        // decode leaves the preview as it was.
        if (requestCode <= CAMERA_PIC2_REQUEST) {
            if (requestCode == CAMERA_PIC1_REQUEST) {
                try {
                    Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(), URI1);
                    btnFace1.setImageBitmap(photo);
                } catch (Exception ex) {
                }
            }
        } else if (requestCode == 111) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras == null) {
                    return;
                }
                if (extras.getInt("result_type") == 1) {
                    String result = extras.getString("result_string");
                } else {
                    int result = extras.getInt("result_type");
                }
            }
        } else {
            // Every code above 2 other than 111 is treated as a scanner result. A result_type of 1
            // copies result_string into the identity number field.
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras == null) {
                    return;
                }
                if (extras.getInt("result_type") == 1) {
                    String result = extras.getString("result_string");
                    txtPersNo.setText(result);
                } else {
                    int result = extras.getInt("result_type");
                }
            }
        }
    }

    /**
     * The second argument only acts as a flag: when it is non-null the slot's stored Uri is
     * decoded and shown, and when it is null the preview is cleared. Tags other than 1 or 2 do
     * nothing, and decode errors leave the preview unchanged.
     */
    private void loadimage(int tag, Object iprurpose) {
        try {
            if (tag == 1) {
                if (iprurpose != null) {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), URI1);
                    btnFace1.setImageBitmap(bitmap);
                } else
                    btnFace1.setImageBitmap(null);
            } else if (tag == 2) {
                if (iprurpose != null) {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), URI2);
                    btnFace2.setImageBitmap(bitmap);
                } else
                    btnFace2.setImageBitmap(null);
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * If decoding throws IOException the bitmap stays null, so the button is cleared rather than
     * keeping its old picture.
     */
    private void setImage(Uri uri, ImageButton imageButton) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        imageButton.setImageBitmap(bitmap);
    }

    private void InitSpnner() {
        // Three fixed identity types with values "1", "2" and "3". The selected value becomes the
        // spinner's tag, and validation requires an 11-character number for type "1".
        List<NameValue> Values = new ArrayList<NameValue>();
        Values.add(new NameValue("1", ctx.getResources().getString(R.string.sim_pers_type_1)));
        Values.add(new NameValue("2", ctx.getResources().getString(R.string.sim_pers_type_2)));
        Values.add(new NameValue("3", ctx.getResources().getString(R.string.sim_pers_type_3)));
        DBHelper DBH = new DBHelper(ctx);
        DBH.InitSpnner(spnPersType, Values);
        spnPersType.SelectedItemListener(new SelectedItemListener() {
            @Override
            public void OnSelectedItem(Object bundle) {
                if (bundle != null) {
                    NameValue st = (NameValue) bundle;
                    spnPersType.setTag(st.getValue());
                } else
                    spnPersType.setTag("");
            }
        });
    }

    /**
     * Checks the whole form, not just a date. It shows an alert for the first failing check and
     * returns false. The identity number and type are checked first, then the other fields from
     * user id to landline; true means post may run.
     */
    private boolean isCorrectDate() {
        // An empty identity number is rejected whatever the type.
        if (txtPersNo.getText().toString().equals("")) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_persno), ctx.getResources().getString(R.string.act_error));
            return false;
        } else if (spnPersType.getTag() != null && !spnPersType.getTag().toString().equals("")) {
            // Type "1" needs exactly 11 characters, so a 10-character number is rejected.
            if (spnPersType.getTag().toString().equals("1")) {
                if (txtPersNo.getText().toString().length() != 11) {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_persno), ctx.getResources().getString(R.string.act_error));
                    return false;
                }
            } else if (txtPersNo.getText().toString().length() == 0) {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_persno), ctx.getResources().getString(R.string.act_error));
                return false;
            }
        }
        // A missing ID type ends validation here with its own message.
        if (spnPersType.getTag() == null || spnPersType.getTag().toString().equals("")) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_pers_type), ctx.getResources().getString(R.string.act_error));
            return false;
        }
        String userId = txtUserId.getText().toString();
        String Phone = txtMobile.getText().toString();
        String user_job = txtJob.getText().toString();
        String user_tele = txtTele.getText().toString();
        String user_adrs = txtAddress.getText().toString();
        String password = txtUserPwd.getText().toString();
        String passwordC = txtConfPwd.getText().toString();

        DBHelper G = new DBHelper(ctx);
        String lminamount = G.GetServiceMinmums("MinimumNewUserStartingBalance", "500");
        // The user id must be non-empty and contain no space, so "ab c" is rejected.
        if (userId.length() == 0 || userId.contains(" ")) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_incorrect_userid), ctx.getResources().getString(R.string.act_error));
            txtUserId.requestFocus();
            return false;
        } else if (txtFullName.getText().toString().length() < 8) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_incorrect_name), ctx.getResources().getString(R.string.act_error));
            txtFullName.requestFocus();
            return false;
        } else if (txtCommName.getText().toString().length() < 4) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_incorrect_comm_name), ctx.getResources().getString(R.string.act_error));
            txtCommName.requestFocus();
            return false;
        } else if (spnProv.getTag().toString().equals("")) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_incorrect_user_province), ctx.getResources().getString(R.string.act_error));
            return false;
        } else if (spnGove.getTag().toString().equals("")) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_incorrect_user_gove), ctx.getResources().getString(R.string.act_error));
            return false;
        } else if (txtIssueDate.getText().toString().length() < 1) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_idate), ctx.getResources().getString(R.string.act_error));
            return false;
        } else if (txtIssuePlace.getText().toString().length() < 1) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_issue_place_wrong), ctx.getResources().getString(R.string.act_error));
            txtIssuePlace.requestFocus();
            return false;
        } else if (password.length() < 8) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_small_password), ctx.getResources().getString(R.string.act_error));
            txtUserPwd.requestFocus();
            return false;
        } else if (password.length() > 50) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_large_password), ctx.getResources().getString(R.string.act_error));
            return false;
        } else if (!password.equals(passwordC)) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_passworderror), ctx.getResources().getString(R.string.act_error));
            txtUserPwd.requestFocus();
            return false;
        } else if (Phone.length() < 9) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_error));
            txtMobile.requestFocus();
            return false;
        } else if (user_job.equals("") || user_job.length() < 5) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_user_job_wrong), ctx.getResources().getString(R.string.act_error));
            txtJob.requestFocus();
            return false;
        } else if (user_adrs.equals("") || user_adrs.length() < 10) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_user_adrs_wrong), ctx.getResources().getString(R.string.act_error));
            txtAddress.requestFocus();
            return false;
        } else if (user_tele.length() < 8) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_user_tel_wrong), ctx.getResources().getString(R.string.act_error));
            txtTele.requestFocus();
            return false;
        }
        return true;
    }

    private void StartWatingProgress(String Title) {
        // The dialog theme id is read from a string resource and parsed as an int. A non-numeric
        // value would throw before any request is built.
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(Title);
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        // The dialog cannot be cancelled, so it stays up until a WebSet callback or a catch block
        // calls dismiss.
        progress.setCancelable(false);
        progress.show();
    }

    private void dismiss() {
        // progress is null until the first StartWatingProgress call, so the guard lets failure
        // paths call this at any time.
        if (progress != null)
            progress.dismiss();
    }

    /**
     * Returns the button's current bitmap. It returns null when there is no drawable or when the
     * drawable is not a BitmapDrawable, since the cast failure is caught.
     */
    private Bitmap getBitmap(ImageButton imgview) {
        Drawable d = imgview.getDrawable();
        Bitmap b = null;
        if (d != null)
            try {
                b = ((BitmapDrawable) d).getBitmap();
            } catch (Exception ex) {
                b = null;
            }
        return b;
    }

    /**
     * Shows a yes/no warning dialog; both buttons only dismiss it.
     */
    private void ConfirmFallBack() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getResources().getString(R.string.Warning));
        builder.setMessage("هل تريد بالتأكيد سحب الطلب\nسوف يتم إلغاء العملية من النظام");
        builder.setIcon(R.drawable.ic_launcher);
        // Create the close button
        builder.setPositiveButton(ctx.getResources().getString(R.string.act_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
        // Create the cancel button
        builder.setNegativeButton(ctx.getResources().getString(R.string.act_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void post() {
        // The progress dialog opens first. Each failure path below, and each reply callback,
        // dismisses it.
        StartWatingProgress(ctx.getResources().getString(R.string.act_sending_id));
        String splitter = ctx.getResources().getString(R.string.smstext_parser);
        String User_ID = txtUserId.getText().toString();
        String User_PWD = txtUserPwd.getText().toString();
        // The login id, password, device ESN and App.UserId are joined with the same splitter used
        // to parse replies. The joined string is encrypted with Crypto.Encrypt before it goes into
        // the model as UserToken.
        String Token = User_ID + splitter + User_PWD + splitter + Crypto.getDeviceESN(ctx) + splitter + App.UserId;

        String[] imgArr = null;
        // When both Uris are set, the two images are sent in slot order. When only URI1 is set, a
        // single image is sent.
        if (URI1 != null && URI2 != null) {
            imgArr = new String[2];
            String img1 = DataHelper.getBase64FromImage(URI1, ctx);
            imgArr[0] = img1;
            String img2 = DataHelper.getBase64FromImage(URI2, ctx);
            imgArr[1] = img2;
        } else if (URI1 != null && URI2 == null) {
            imgArr = new String[1];
            String img1 = DataHelper.getBase64FromImage(URI1, ctx);
            imgArr[0] = img1;
        }

        JSONArray imgarray;
        String[] params = new String[2];
        try {
            // The spinner tags are parsed as integers. A non-numeric tag throws
            // NumberFormatException, which the outer catch turns into an alert and re-enables the
            // button.
            imgarray = new JSONArray(Arrays.asList(imgArr));
            JSONObject model = new JSONObject();
            model.put("USERNAME", txtFullName.getText().toString());
            model.put("MobileNo", txtMobile.getText().toString());
            model.put("EmailAddress", txtEmail.getText().toString());
            model.put("LanLinePhone", txtTele.getText().toString());
            model.put("Job", txtJob.getText().toString());
            model.put("Address", txtAddress.getText().toString());
            model.put("CommercialName", txtCommName.getText().toString());
            model.put("GovernoryOID", Integer.parseInt(spnProv.getTag().toString()));
            model.put("Administration", Integer.parseInt(spnGove.getTag().toString()));

            model.put("IdCardType", Integer.parseInt(spnPersType.getTag().toString()));
            model.put("IdCardNumber", txtPersNo.getText().toString());
            model.put("IdCardIssuePlace", txtIssuePlace.getText().toString());
            model.put("IdCardIssueDate", txtIssueDate.getText().toString());
            model.put("UserToken", Crypto.Encrypt(Token, null));
            model.put("Images", imgarray);

            // The model is wrapped under the key "model". params[0] names the NewUserRequest
            // operation, params[1] carries the JSON body, and both are handed to WS.execute.
            JSONObject ParentObj = new JSONObject();
            ParentObj.put("model", model);
            params[0] = "NewUserRequest";
            params[1] = ParentObj.toString();
            WebSet WS;
            try {
                WS = new WebSet(ctx, new WebSetListener() {
                    @Override
                    public void OnWebPostSent(String value) {

                    }

                    @Override
                    public void OnWebPostResult(String tag, String result) {
                        // The progress dialog is closed before the reply is read.
                        dismiss();
                        // The reply is split with the same splitter used for the token. A first
                        // part of OK or HOLD, in any letter case, counts as success.
                        String[] Results = result.split(ctx.getResources().getString(R.string.smstext_parser));
                        if (Results[0].toUpperCase().equals("OK") || Results[0].toUpperCase().equals("HOLD")) {
                            try {
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc), ctx.getResources().getString(R.string.act_succes));
                            } catch (Exception ex) {
                                dismiss();
                                ex.printStackTrace();
                            }
                        } else {
                            // On any other reply the button is re-enabled. With at least three
                            // parts the alert reads "(second): third", so parts ERR, 12 and text
                            // give "(12): text". Otherwise a generic failure alert is shown.
                            btnSubmit.setEnabled(true);
                            if (Results.length >= 3)
                                WebAPIAsync.showAlertDialog(ctx, "(" + Results[1] + "): " + Results[2], ctx.getResources().getString(R.string.act_warning));
                            else
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));
                        }
                    }

                    @Override
                    public void OnWebPostFail() {
                        // Called when the post itself fails. It closes the dialog, re-enables the
                        // button and reports a sending failure.
                        dismiss();
                        btnSubmit.setEnabled(true);
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                    }

                    @Override
                    public void OnLoad(boolean loadedmethod, String pool) {

                    }

                    @Override
                    public void OnConfirm(boolean isPos, String pool) {

                    }
                });
                WS.execute(params);
            } catch (Exception ex) {
                // Catches errors from creating or starting the WebSet and shows the exception
                // message.
                dismiss();
                btnSubmit.setEnabled(true);
                ex.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        } catch (Exception ex) {
            dismiss();
            btnSubmit.setEnabled(true);
            ex.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    private void InitProvSpnner() {
        // Provinces are the PROV rows whose parent is "0". A null list leaves the spinner
        // unfilled, but the selection listener is still attached.
        List<NameValue> Values = DB.GetAdmin("PROV", "0");
        if (Values != null) {
            DB.InitSpnner(spnProv, Values);
        }
        spnProv.SelectedItemListener(new SelectedItemListener() {
            @Override
            public void OnSelectedItem(Object bundle) {
                // A new province loads the GOVE rows that use the province's value as their
                // parent. It then clears the administration tag and text, so an administration
                // chosen under the previous province is not kept.
                if (bundle != null) {
                    NameValue st = (NameValue) bundle;
                    String prov = st.getValue();
                    spnProv.setTag(prov);
                    InitGoveSpnner(prov);
                    spnGove.setTag("");
                    spnGove.setText("");
                } else {
                    // Clearing the province empties its tag and removes the administration list.
                    spnProv.setTag("");
                    spnGove.setAdapter(null);
                }
            }
        });
    }

    private void InitGoveSpnner(String parentId) {
        // Called on each province selection. It refills the administration spinner for parentId
        // and attaches a listener that stores the chosen value in the tag, or "" when the
        // selection is cleared.
        List<NameValue> Values = DB.GetAdmin("GOVE", parentId);
        if (Values != null) {
            DB.InitSpnner(spnGove, Values);
        }
        spnGove.SelectedItemListener(new SelectedItemListener() {
            @Override
            public void OnSelectedItem(Object bundle) {
                if (bundle != null) {
                    NameValue st = (NameValue) bundle;
                    spnGove.setTag(st.getValue());
                } else
                    spnGove.setTag("");
            }
        });
    }
}

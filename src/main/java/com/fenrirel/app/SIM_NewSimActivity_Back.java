/*
 * A form for entering a new SIM application: the customer's four name parts, person type and
 * number, birth and issue dates, two images, a SIM or programmed number, a number type and a note.
 * onCreate wires each widget to a handler. Images and dates come back through static listeners
 * registered with GalleryActivity and PickerOprationActivity, and scanned SIM ids arrive in
 * onActivityResult. Submit runs isCorrectDate and then post, which encrypts two tokens and sends
 * them through WebAPIAsync; on an OK or HOLD reply, saveApplication stores the form in the local
 * DB and DoUpload syncs on a background thread. The Next button pages through stored applications
 * held in the cursor field c, and AppStatus decides the button labels and whether reset clears the
 * form or deletes the stored application.
 */
package com.fenrirel.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.CommonUtils;
import com.valvino.lib.Crypto;
import com.valvino.lib.DialogListener;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.iDialog;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SIM_NewSimActivity_Back extends BaseActivity {
    /**
     * Read once in onCreate as the toolbar title, so it must be assigned before the activity
     * starts.
     */
    public static String TITLE = "";
    Button btnSubmit;
    ImageButton btnFace1;
    ImageButton btnContImage, btnSimScan;
    Button btnCameFace1, btnIssueDate, btnBirthDate, btnReset, btnContCame;
    ImageButton btnNext;
    DialogFragment dialogfragment;
    EditSpinner spnNumType, spnPersType;
    RadioButton rdoProg, rdoSim;
    /**
     * Must be non-null before onCreate runs, because equals is called on it at once. "1" selects
     * AMT 1550 and service codes 40/41, and any other value selects 990 and 42/43. GetApplication
     * overwrites it from a stored row, and because it is static the new value outlasts this
     * activity.
     */
    public static String LINE_TYPE;
    EditText txtDocumentNo, txtFirstName, txtFatherName, txtGFatherName, txtFamilyName,
            txtNote, txtPersNo, txtSimId;


    /**
     * Created by StartWatingProgress and closed through dismiss; it stays null until the first
     * send.
     */
    private ProgressDialog progress;
    /**
     * Opened on the first GetApplication call, moved one row on each Next press and closed in
     * onDestroy. Once it is past the last row, moveToNext returns false and Next does nothing
     * more, because c is no longer null.
     */
    private Cursor c;
    private DBHelper DB;
    /**
     * RuimServiceType is the service code chosen by the radio buttons and doNew. It is the first
     * field of OperationToken and the key for the SALESSERVICECOST lookups.
     */
    private String APP_ID, RuimServiceType;
    /**
     * URI1 holds the face image and URI2 the image picked with CAMERA_PIC3_REQUEST. isCorrectDate
     * requires both, loadimage replaces each with its compressed URI, and saveApplication stores
     * them as strings.
     */
    private Uri URI1, URI2;
    private TextView txtAmount, txtOperAmount, txtAppNo;

    /**
     * AMT is the base cost that getCost adds to each number type's difference. AppStatus is 1 for
     * a form built here or reset by doNew and takes the stored status when GetApplication loads a
     * row.
     */
    private int AMT = 0, AppStatus = 0;
    private Context ctx;
    /**
     * One ContentValues is reused for every save; each put replaces the value under the same key,
     * so a later save overwrites the earlier one's fields.
     */
    private ContentValues values = new ContentValues();
    public static final int SELECT_PICTURE1 = 4;
    public static final int SELECT_PICTURE2 = 5;
    public static final int SELECT_PICTURE3 = 6;
    public static final int REQUEST_CODE = 111;

    /**
     * Request tags passed to GalleryActivity and returned to the DoConfirm listener, where
     * CAMERA_PIC3_REQUEST selects the second image slot and any other tag selects the face slot.
     */
    public static final int CAMERA_PIC1_REQUEST = 1;
    public static final int CAMERA_PIC2_REQUEST = 2;
    public static final int CAMERA_PIC3_REQUEST = 3;
    private WebAPIAsync postAsync;
    public static String[] messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_sim);
        ctx = this;
        DB = new DBHelper(ctx);
        toolbar = findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.title_text)).setText(TITLE);
        txtOperAmount = findViewById(R.id.txt_oper_amount);
        // Shows the cached balance in WebAPIAsync.USERBAL; post updates the cached value and this
        // label after an OK or HOLD reply.
        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
        txtAppNo = findViewById(R.id.txt_sim_app_id);
        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press shows the next stored application from the cursor, opening the cursor
                // on the first press.
                GetApplication();
            }
        });
        // For example, LINE_TYPE "1" gives AMT 1550 and any other value gives 990; InitSpnner uses
        // it, so this must run before InitSpnner.
        AMT = LINE_TYPE.equals("1") ? 1550 : 990;
        ImageButton btnback = toolbar.findViewById(R.id.btn_back);
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Prepares the capture library's display settings before Sacn can open the capture screen.
        ZXingLibrary.initDisplayOpinion(SIM_NewSimActivity_Back.this);
        btnSimScan = findViewById(R.id.sim_btn_sim_scan);
        btnSimScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Sacn();
            }
        });
        spnNumType = findViewById(R.id.sim_txt_num_type);
        spnPersType = findViewById(R.id.sim_txt_pers_type);
        txtAmount = findViewById(R.id.sim_txt_amount);
        btnCameFace1 = findViewById(R.id.sim_btn_came_face1);
        btnCameFace1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The photo is chosen in GalleryActivity under tag CAMERA_PIC1_REQUEST and comes
                // back through the DoConfirm listener registered further down.
                doGallery(CAMERA_PIC1_REQUEST);
            }
        });
        btnContCame = findViewById(R.id.sim_btn_cont_came);
        btnContCame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses tag CAMERA_PIC3_REQUEST, which the DoConfirm listener routes to URI2 and
                // btnContImage.
                doGallery(CAMERA_PIC3_REQUEST);
            }
        });
        btnBirthDate = findViewById(R.id.sim_btn_birth_date);
        btnBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tag "1" marks the birth date; the DateSelected listener sends every other tag,
                // such as "2" for the issue date, to btnIssueDate.
                loadPicker("1");
            }
        });

        btnIssueDate = findViewById(R.id.sim_btn_issue_date);
        btnIssueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPicker("2");
            }
        });
        // Date Selected
        PickerOprationActivity.DateSelected(new DatePickeristener() {
            @Override
            public void DateSelected(boolean OK, String Date, String Tag) {
                if (Tag.equals("1")) {
                    btnBirthDate.setText(Date);
                    btnBirthDate.setTag(Date);
                } else {
                    btnIssueDate.setText(Date);
                    btnIssueDate.setTag(Date);
                }
            }

            @Override
            public void DidCancel() {

            }
        });
        btnFace1 = findViewById(R.id.sim_btn_pers_face1);

        btnContImage = findViewById(R.id.sim_btn_cont_image);

        rdoProg = findViewById(R.id.sim_rdo_prog_number);
        rdoProg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Programmed-number mode: it picks code 41 or 43 by line type, prefills "42103"
                // with the cursor after those 5 characters, disables scanning and recomputes the
                // cost. spnNumType's tag is never null here because doNew sets it to "" during
                // onCreate.
                RuimServiceType = LINE_TYPE.equals("1") ? "41" : "43";
                txtSimId.setText("42103");
                txtSimId.setSelection(5);
                btnSimScan.setEnabled(false);
                CalcAmount(spnNumType.getTag().toString());
            }
        });

        rdoSim = findViewById(R.id.sim_rdo_ruim_number);
        rdoSim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RuimServiceType = "2";
                // SIM mode: the code ends as 40 for line type "1" and 42 otherwise. The id is
                // cleared for a scan or for typing, and the cost is recomputed.
                RuimServiceType = LINE_TYPE.equals("1") ? "40" : "42";
                txtSimId.setText("");
                btnSimScan.setEnabled(true);
                CalcAmount(spnNumType.getTag().toString());
            }
        });
        // The form starts in SIM mode, and txtOperAmount shows the service cost alone until a
        // number type is chosen.
        RuimServiceType = LINE_TYPE.equals("1") ? "40" : "42";
        txtOperAmount.setText(DB.GetValueOfCode(RuimServiceType, "SALESSERVICECOST", false));
        txtDocumentNo = findViewById(R.id.txt_sim_doc_no);

        txtFirstName = findViewById(R.id.sim_txt_first_name);
        txtFatherName = findViewById(R.id.sim_txt_father_name);
        txtGFatherName = findViewById(R.id.sim_txt_g_father_name);
        txtFamilyName = findViewById(R.id.sim_txt_family_name);
        txtFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When the text contains a space, the field is set to its trimmed text and focus
                // moves on. The four name watchers chain first, father, grandfather and family
                // name, then the person number.
                if (s != null && !s.equals("") && s.length() != 0 && s.toString().contains(" ")) {
                    txtFirstName.setText(txtFirstName.getText().toString().trim());
                    txtFatherName.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        txtFatherName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && !s.equals("") && s.length() != 0 && s.toString().contains(" ")) {
                    txtFatherName.setText(txtFatherName.getText().toString().trim());
                    txtGFatherName.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        txtGFatherName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && !s.equals("") && s.length() != 0 && s.toString().contains(" ")) {
                    txtGFatherName.setText(txtGFatherName.getText().toString().trim());
                    txtFamilyName.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        txtFamilyName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && !s.equals("") && s.length() != 0 && s.toString().contains(" ")) {
                    txtFamilyName.setText(txtFamilyName.getText().toString().trim());
                    // txtPersNo is assigned a few lines further down in onCreate; the watcher only
                    // fires on later edits, by which time the field is set.
                    txtPersNo.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        txtNote = findViewById(R.id.sim_txt_note);
        txtPersNo = findViewById(R.id.sim_txt_pers_no);
        txtSimId = findViewById(R.id.sim_txt_sim_no);
        btnReset = findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With any status but 3, reset clears the form. With status 3, it asks for
                // confirmation and only on "yes" deletes the stored application through delApp.
                if (AppStatus != 3) {
                    doNew();
                    txtDocumentNo.requestFocus();
                } else {
                    String Message = ctx.getResources().getString(R.string.sim_del_app_alert);

                    iDialog.OnSelect(new DialogListener() {
                        @Override
                        public void OnSelected(boolean OK) {
                            if (OK) {
                                WebAPIAsync.CONTEXT = ctx;
                                delApp();
                            }
                        }
                    });
                    iDialog.showQuestionDialog(ctx, (Message + ctx.getResources().getString(R.string.act_qMark)),
                            ctx.getResources().getString(R.string.act_warning),
                            ctx.getResources().getString(R.string.act_yes),
                            ctx.getResources().getString(R.string.act_no));
                }
            }
        });

        btnSubmit = findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled first to block repeated sends. It is re-enabled when validation fails
                // or in post's failure paths, and after a successful send it stays off until doNew
                // runs.
                btnSubmit.setEnabled(false);
                try {
                    // post calls isCorrectDate again on the same unchanged fields, so a form that
                    // passes here passes there as well.
                    if (isCorrectDate()) post();
                    else btnSubmit.setEnabled(true);
                } catch (Exception eE) {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc),
                            ctx.getResources().getString(R.string.act_fail));
                }
            }
        });
        // Static callback from GalleryActivity. CAMERA_PIC3_REQUEST stores the URI in URI2 and any
        // other tag in URI1, before loadimage compresses and shows the image.
        GalleryActivity.DoConfirm(new GalleryListener() {
            @Override
            public void DoSelect(boolean OK, Object Value, int Tag, Uri URI) {
                if (OK) {
                    if (Tag == CAMERA_PIC3_REQUEST) URI2 = URI;
                    else URI1 = URI;
                    loadimage(Tag, Value);
                }
            }
        });
        // InitSpnner needs AMT, which was set above. doNew runs only after every widget it resets,
        // including btnSubmit and btnReset, has been found, or it would hit null fields.
        InitSpnner();
        doNew();
        btnFace1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bitmap is passed to the preview screen through a static field; it is null
                // when the button has no image or its drawable is not a BitmapDrawable.
                SIM_ImagePriview.IMAGE = getBitmap(btnFace1);
                SIM_ImagePriview.TITLE = ctx.getResources().getString(R.string.sim_image_priview_title);
                final Intent intent = new Intent(ctx, SIM_ImagePriview.class);
                ctx.startActivity(intent);
            }
        });
        btnContImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SIM_ImagePriview.IMAGE = getBitmap(btnContImage);
                SIM_ImagePriview.TITLE = ctx.getResources().getString(R.string.sim_image_priview_title);
                final Intent intent = new Intent(ctx, SIM_ImagePriview.class);
                ctx.startActivity(intent);
            }
        });

        // In programmed-number mode the id is cut to 15 characters, the length isCorrectDate
        // requires for that mode. For example, pasting 17 digits keeps the first 15 with the
        // cursor at the end, and the resulting re-entry into this watcher sees 15 characters and
        // stops.
        txtSimId.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.equals("") || s.length() == 0) return;
                if (rdoProg.isChecked() && s.toString().length() > 15) {
                    // Shorter
                    String shortString = s.toString().substring(0, 15);
                    txtSimId.setText(shortString);
                    txtSimId.setSelection(shortString.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The form opens with focus on the document number, the first field the user fills.
        txtDocumentNo.requestFocus();
    }

    /**
     * Opens a date dialog set to today. Today is formatted as dd/MM/yyyy, passed through
     * DB.translateNum and split on "/", then year, zero-based month and day are parsed in that
     * order. If a parse fails, that part and the later ones keep the defaults of 2019, 1 and 1.
     * The picked date is written as yyyy/MM/dd, with one added to DatePicker's zero-based month,
     * then translated and stored in both the button text and its tag.
     */
    private void loadDate(final Button btnDate) {
        String pattern = "dd/MM/yyyy";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        String date = simpleDateFormat.format(Calendar.getInstance().getTime());
        date = DB.translateNum(date);
        String[] DateArr = date.split("/");
        int Year = 2019, Month = 1, Day = 1;
        try {
            Year = Integer.parseInt(DateArr[2]);
            Month = Integer.parseInt(DateArr[1]) - 1;
            Day = Integer.parseInt(DateArr[0]);

        } catch (Exception eE) {
            eE.printStackTrace();
        }
        new DatePickerDialog(ctx, AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("%04d", view.getYear()) + "/" +
                        String.format("%02d", view.getMonth() + 1) + "/" +
                        String.format("%02d", view.getDayOfMonth()));
                btnDate.setText(DB.translateNum(sb.toString()));
                btnDate.setTag(DB.translateNum(sb.toString()));
            }
        }, Year, Month, Day).show();
    }

    /**
     * Returns the form to a blank new application. Tags are set to "" rather than null so that
     * later getTag().toString() and equals("") checks work. SIM mode is reselected with its
     * default service code and cost, AppStatus goes back to 1, submit is re-enabled, and
     * setButtonLabel restores the normal labels.
     */
    private void doNew() {
        txtDocumentNo.setText("");
        txtFirstName.setText("");
        txtAmount.setText("");
        txtFamilyName.setText("");
        txtFatherName.setText("");
        txtGFatherName.setText("");
        txtNote.setText("");
        txtPersNo.setText("");
        txtSimId.setText("");
        spnPersType.setText("");
        spnNumType.setText("");
        spnPersType.setTag("");
        spnNumType.setTag("");
        txtAppNo.setText("");
        URI2 = null;
        URI1 = null;
        rdoSim.setChecked(true);
        RuimServiceType = LINE_TYPE.equals("1") ? "40" : "42";
        txtOperAmount.setText(DB.GetValueOfCode(RuimServiceType, "SALESSERVICECOST", false));
        rdoProg.setChecked(false);
        btnIssueDate.setText(ctx.getResources().getString(R.string.sim_issue_date));
        btnBirthDate.setText(ctx.getResources().getString(R.string.sim_birth_date));
        btnIssueDate.setTag("");
        btnBirthDate.setTag("");
        btnFace1.setImageBitmap(null);
        btnContImage.setImageBitmap(null);
        AppStatus = 1;
        btnSubmit.setEnabled(true);
        setButtonLabel();
    }

    /**
     * Status 3 gives the two buttons their resubmit and delete labels with tag "3", and every
     * other status gives the normal submit and new labels with tag "1".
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

    /**
     * The tag travels to GalleryActivity through a static field and returns unchanged in DoSelect,
     * which is how the chosen image finds its slot. FLAG_ACTIVITY_NEW_TASK is added to the intent.
     */
    private void doGallery(int Tag) {
        GalleryActivity.Tag = Tag;
        Intent myIntent = new Intent(ctx, GalleryActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(myIntent);
    }

    /**
     * Opens the scanner for a result under REQUEST_CODE, which onActivityResult uses to pick out
     * the scan reply.
     */
    private void Sacn() {
        Intent intent = new Intent(getApplication(), CaptureActivity.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only scan replies with extras are handled. When result_type is 1, result_string becomes
        // the SIM id, and any other result type leaves the field unchanged.
        if (requestCode == REQUEST_CODE && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }
            int i = bundle.getInt("result_type");
            if (i == 1) {
                String result = bundle.getString("result_string");
                txtSimId.setText(result);
            }
        }
    }

    /**
     * For a non-null value, the matching URI field is replaced with CommonUtils' compressed URI
     * and decoded into a bitmap. An IOException leaves the bitmap null, which clears the button
     * image. Tags other than the two camera tags change nothing.
     */
    private void loadimage(int Tag, Object Url) {
        Bitmap bitmap = null;
        if (Tag == CAMERA_PIC3_REQUEST) {
            if (Url != null) {
                URI2 = CommonUtils.compressImage(ctx, URI2);
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), URI2);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                btnContImage.setImageBitmap(bitmap);
            } else {
                btnContImage.setImageBitmap(null);
            }
        } else if (Tag == CAMERA_PIC1_REQUEST) {
            if (Url != null) {
                URI1 = CommonUtils.compressImage(ctx, URI1);
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), URI1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                btnFace1.setImageBitmap(bitmap);
            } else {
                btnFace1.setImageBitmap(null);
            }
        }
    }

    /**
     * The tag goes to PickerOprationActivity through a static field and comes back in the
     * DateSelected listener, where it selects the target button.
     */
    private void loadPicker(String Tag) {
        PickerOprationActivity.Tag = Tag;
        Intent myIntent = new Intent(ctx, PickerOprationActivity.class);
        ctx.startActivity(myIntent);
    }

    // Fill the spinner
    private String getCost(String Diff) {
        // Adds a number type's difference to AMT. For example, "4400" gives 1550 + 4400 = 5950 for
        // line type "1", or 990 + 4400 = 5390 otherwise. A non-numeric string throws
        // NumberFormatException.
        int i = Integer.parseInt(Diff);
        return String.valueOf(AMT + i);
    }

    private void InitSpnner() {
        // Each number-type entry carries an id, a label and getCost's total for that type.
        List<NameValue> Nlist = new ArrayList<NameValue>();
        Nlist.add(new NameValue("1", ctx.getResources().getString(R.string.sim_num_type_1), getCost("0")));
        Nlist.add(new NameValue("2", ctx.getResources().getString(R.string.sim_num_type_2), getCost("4400")));
        Nlist.add(new NameValue("3", ctx.getResources().getString(R.string.sim_num_type_3), getCost("16500")));
        Nlist.add(new NameValue("4", ctx.getResources().getString(R.string.sim_num_type_4), getCost("33000")));
        Nlist.add(new NameValue("5", ctx.getResources().getString(R.string.sim_num_type_5), getCost("55000")));
        Nlist.add(new NameValue("6", ctx.getResources().getString(R.string.sim_num_type_5), getCost("77000")));
        new DBHelper(ctx).InitSpnner(spnNumType, Nlist);

        List<NameValue> Blist = new ArrayList<NameValue>();
        Blist.add(new NameValue("1", ctx.getResources().getString(R.string.sim_pers_type_1)));
        Blist.add(new NameValue("2", ctx.getResources().getString(R.string.sim_pers_type_2)));
        new DBHelper(ctx).InitSpnner(spnPersType, Blist);

        // Choosing a number type stores the entry's value as the spinner tag, shows that value's
        // NEWNUMTYPECOST in txtAmount and recomputes the total. Clearing the choice resets the tag
        // to "", empties txtAmount and shows only the service cost.
        spnNumType.SelectedItemListener(new SelectedItemListener() {
            @Override
            public void OnSelectedItem(Object obj) {
                if (obj != null) {
                    spnNumType.setTag(((NameValue) obj).getValue());
                    txtAmount.setText(DB.GetValueOfId(((NameValue) obj).getValue(), "NEWNUMTYPECOST"));
                    CalcAmount(spnNumType.getTag().toString());
                } else {
                    spnNumType.setTag("");
                    txtAmount.setText("");
                    txtOperAmount.setText(DB.GetValueOfCode(RuimServiceType, "SALESSERVICECOST", false));
                }
            }
        });
        spnPersType.SelectedItemListener(new SelectedItemListener() {
            @Override
            public void OnSelectedItem(Object obj) {
                // The tag holds the person type that isCorrectDate, post and saveApplication read;
                // "" means no type is chosen.
                if (obj != null) spnPersType.setTag(((NameValue) obj).getValue());
                else spnPersType.setTag("");
            }
        });
    }

    /**
     * With an empty number type, only the SALESSERVICECOST text for the current code is shown.
     * Otherwise, when txtAmount is neither blank nor "0", the number and service costs are looked
     * up by id and added as doubles, and the label, total and currency string are shown. For
     * example, "5950" and "1000" show 6950.0. With only one cost found that one is shown, and with
     * none the code lookup text is shown. parseDouble throws on a non-numeric cost.
     */
    private void CalcAmount(String val) {
        if (val.equals("")) {
            txtOperAmount.setText(DB.GetValueOfCode(RuimServiceType, "SALESSERVICECOST", false));
            return;
        }
        if (!txtAmount.getText().toString().trim().equals("0") &&
                !txtAmount.getText().toString().trim().equals("")) {
            String NumCost = DB.GetValueOfId(val, "NEWNUMTYPECOST");
            String ServCost = DB.GetValueOfId(RuimServiceType, "SALESSERVICECOST");
            if (!NumCost.equals("") && !ServCost.equals("")) {
                Double ret = Double.parseDouble(NumCost) + Double.parseDouble(ServCost);
                txtOperAmount.setText(ctx.getResources().getString(R.string.act_oper_cost) + ret + " " + ctx.getResources().getString(R.string.act_rial));
            } else if (!NumCost.equals("")) {
                Double ret = Double.parseDouble(NumCost);
                txtOperAmount.setText(ctx.getResources().getString(R.string.act_oper_cost) + ret + " " + ctx.getResources().getString(R.string.act_rial));
            } else if (!ServCost.equals("")) {
                Double ret = Double.parseDouble(ServCost);
                txtOperAmount.setText(ctx.getResources().getString(R.string.act_oper_cost) + ret + " " + ctx.getResources().getString(R.string.act_rial));
            } else
                txtOperAmount.setText(DB.GetValueOfCode(RuimServiceType, "SALESSERVICECOST", false));

        } else txtOperAmount.setText(DB.GetValueOfCode(RuimServiceType, "SALESSERVICECOST", false));

    }

    // check inputs data
    private boolean isCorrectDate() {
        // Getting inputs values
        String FirstName = txtFirstName.getText().toString();
        // Checks the form in a fixed order: four names, both images, birth date, issue date, SIM
        // id length, person number, then person type against that number. The first failing check
        // shows its own alert and returns false, and true is returned only when every check
        // passes.
        String FatherName = txtFatherName.getText().toString();
        String GFatherName = txtGFatherName.getText().toString();
        String FamilyName = txtFamilyName.getText().toString();
        boolean ok = false;
        // check names
        if (FirstName.equals("") || FatherName.equals("") || GFatherName.equals("") || FamilyName.equals("")) {

            ok = false;
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_name),
                    ctx.getResources().getString(R.string.act_error));
            return ok;
        }
        // check images
        if (URI1 == null || URI2 == null) {
            // Both image URIs must be set; they are only set when DoSelect reports a chosen image.
            ok = false;
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_imgs),
                    ctx.getResources().getString(R.string.act_error));
            return ok;
        }
        // check dates
        if (btnBirthDate.getTag().equals("")) {
            ok = false;
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_bdate),
                    ctx.getResources().getString(R.string.act_error));
            return ok;
        }
        if (btnIssueDate.getTag().equals("")) {
            ok = false;
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_idate),
                    ctx.getResources().getString(R.string.act_error));
            return ok;
        }
        // check Number
        if (rdoSim.isChecked()) {
            // SIM mode needs exactly 20 characters and programmed mode exactly 15. For example,
            // the prefill "42103" needs 10 more digits, and a scanned id of 19 characters fails.
            if (txtSimId.getText().toString().length() != 20) {
                ok = false;
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_simno),
                        ctx.getResources().getString(R.string.act_error));
                return ok;
            }
        } else {
            if (txtSimId.getText().toString().length() != 15) {
                ok = false;
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_simno),
                        ctx.getResources().getString(R.string.act_error));
                return ok;
            }
        }
        // check persNo
        if (txtPersNo.getText().toString().equals("")) {
            ok = false;
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_persno),
                    ctx.getResources().getString(R.string.act_error));
            return ok;
        }
        // check persNo against person type
        if (spnPersType.getTag() == null) {
            // Person type "1" needs a person number of exactly 11 characters, and type "2" only
            // needs a non-empty one. An empty tag fails with the person-number alert.
            ok = false;
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_persno),
                    ctx.getResources().getString(R.string.act_error));
        } else if (!spnPersType.getTag().toString().equals("")) {
            if (spnPersType.getTag().toString().equals("1")) {
                if (txtPersNo.getText().toString().length() != 11) {
                    ok = false;
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_persno),
                            ctx.getResources().getString(R.string.act_error));
                    return ok;
                }
            } else if (txtPersNo.getText().toString().length() == 0) {
                ok = false;
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_persno),
                        ctx.getResources().getString(R.string.act_error));
                return ok;
            }
        } else {
            ok = false;
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_persno),
                    ctx.getResources().getString(R.string.act_error));
            return ok;
        }
        if (spnPersType.getTag().toString().equals("")) {
            ok = false;
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_pers_type),
                    ctx.getResources().getString(R.string.act_error));
            return ok;
        }
        // Reached only when no check above returned false.
        ok = true;
        return ok;
    }

    private void delApp() {
        // Deletes the stored copy only while the form shows a loaded status-3 application with a
        // number, so a new form is never touched.
        String appNo = txtAppNo.getText().toString();
        if (AppStatus == 3 && !appNo.equals(""))
            DB.DeleteSimApp(appNo);
    }

    public boolean saveApplication(String appId) throws IOException {
        // Called after an OK or HOLD reply. delApp first removes the stored status-3 application
        // being resubmitted, then the form is written under the id the server returned. AppType
        // repeats post's code mapping: for example, line type "1" in SIM mode stores "40" and in
        // programmed mode "41". Dates come from the button texts, and the image URIs are non-null
        // because isCorrectDate checked them. The row and the in-memory AppStatus are both set to
        // 1, and on success the id is shown in txtAppNo.
        delApp();
        APP_ID = appId;
        values.put("AppId", APP_ID);
        values.put("OurOID", txtDocumentNo.getText().toString());
        values.put("LineType", LINE_TYPE);
        values.put("MobileNo", "");
        if (LINE_TYPE.equals("1"))
            values.put("AppType", rdoSim.isChecked() ? "40" : "41");
        else
            values.put("AppType", rdoSim.isChecked() ? "42" : "43");
        values.put("FName", txtFirstName.getText().toString());
        values.put("SName", txtFatherName.getText().toString());
        values.put("TName", txtGFatherName.getText().toString());
        values.put("LName", txtFamilyName.getText().toString());
        values.put("BirthDate", btnBirthDate.getText().toString());
        values.put("PerType", spnPersType.getTag().toString());
        values.put("PersNo", txtPersNo.getText().toString());
        values.put("IssueDate", btnIssueDate.getText().toString());
        values.put("SIMId", txtSimId.getText().toString());
        values.put("NumType", spnNumType.getTag().toString());
        values.put("NumCost", txtAmount.getText().toString());
        values.put("Note", txtNote.getText().toString());
        values.put("PersIMG1", URI1.toString());
        values.put("ContIMG", URI2.toString());
        values.put("AppStatus", 1);
        values.put("TransType", LINE_TYPE);
        AppStatus = 1;
        boolean ok = DB.SaveNewSim(values);
        if (ok) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_do_app_success),
                    ctx.getResources().getString(R.string.act_succes));
            txtAppNo.setText(APP_ID);
        }
        Toast.makeText(SIM_NewSimActivity_Back.this, (ok) ? "Successfully" : "Failed", Toast.LENGTH_SHORT).show();
        return ok;
    }

    /**
     * Encodes the button's bitmap as PNG, where the quality of 100 has no effect. It returns null
     * when there is no drawable or the drawable is not a BitmapDrawable, since the
     * ClassCastException is caught.
     */
    private byte[] getImage(ImageButton imgView) {
        byte[] imageBytes = null;
        Drawable dd = imgView.getDrawable();
        if (dd != null) {
            try {
                Bitmap mBitmap = ((BitmapDrawable) dd).getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                imageBytes = stream.toByteArray();
            } catch (Exception eE) {
                imageBytes = null;
            }
        } else imageBytes = null;
        return imageBytes;
    }

    public void GetApplication() {
        // On the first call c is null, so the else branch opens the status-"1" applications for
        // the current LINE_TYPE and calls this method once more. That second call takes this
        // branch and shows the first row, so recursion never goes deeper than one level.
        if (c != null) {
            if (c.moveToNext())
                try {
                    // Both images are reloaded from their stored URIs before any text field. If a
                    // URI can no longer be read, the exception skips the rest of the row and only
                    // a toast with its message is shown.
                    URI1 = Uri.parse(c.getString(c.getColumnIndex("PersIMG1")));
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), URI1);
                    btnFace1.setImageBitmap(bitmap);
                    URI2 = Uri.parse(c.getString(c.getColumnIndex("ContIMG")));
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), URI2);
                    btnContImage.setImageBitmap(bitmap);

                    APP_ID = c.getString(c.getColumnIndex("AppId"));
                    txtDocumentNo.setText(c.getString(c.getColumnIndex("OurOID")));
                    txtAppNo.setText(APP_ID);


                    String serType = c.getString(c.getColumnIndex("AppType"));
                    // AppType "40" or "42" selects SIM mode, and any other value selects
                    // programmed mode.
                    switch (serType) {
                        case "40":
                        case "42":
                            rdoProg.setChecked(false);
                            rdoSim.setChecked(true);
                            break;
                        default:
                            rdoProg.setChecked(true);
                            rdoSim.setChecked(false);
                    }
                    // The row's line type replaces the static LINE_TYPE, so the next cursor query
                    // and doNew use it.
                    LINE_TYPE = c.getString(c.getColumnIndex("LineType"));
                    txtFirstName.setText(c.getString(c.getColumnIndex("FName")));
                    txtFatherName.setText(c.getString(c.getColumnIndex("SName")));
                    txtGFatherName.setText(c.getString(c.getColumnIndex("TName")));
                    txtFamilyName.setText(c.getString(c.getColumnIndex("LName")));
                    btnBirthDate.setText(c.getString(c.getColumnIndex("BirthDate")));
                    btnBirthDate.setTag(c.getString(c.getColumnIndex("BirthDate")));
                    spnPersType.setTag(c.getString(c.getColumnIndex("PerType")));
                    txtPersNo.setText(c.getString(c.getColumnIndex("PersNo")));

                    btnIssueDate.setText(c.getString(c.getColumnIndex("IssueDate")));
                    btnIssueDate.setTag(c.getString(c.getColumnIndex("IssueDate")));
                    txtSimId.setText(c.getString(c.getColumnIndex("SIMId")));
                    spnNumType.setTag(c.getString(c.getColumnIndex("NumType")));
                    txtAmount.setText(c.getString(c.getColumnIndex("NumCost")));
                    txtNote.setText(c.getString(c.getColumnIndex("Note")));
                    AppStatus = c.getInt(c.getColumnIndex("AppStatus"));
                    // Status 1 or 2 keeps submit disabled. Status 3 enables it and switches the
                    // buttons to their resubmit and delete labels. Any other value leaves the
                    // button as it was.
                    switch (AppStatus) {
                        case 1:
                        case 2:
                            btnSubmit.setEnabled(false);
                            break;
                        case 3:
                            btnSubmit.setEnabled(true);
                            setButtonLabel();
                    }
                    // Only the tags were restored from the row, so FillSpnner rebuilds the visible
                    // spinner labels from them.
                    FillSpnner();
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
        } else {
            c = DB.GetSimAppByStatus("1", LINE_TYPE);
            if (c != null) GetApplication();
        }
    }

    private void FillSpnner() {
        // Maps the person-type tag "1" or "2" to its label; any other tag leaves the spinner text
        // as it was.
        int pt = -1;
        String ptype = spnPersType.getTag().toString();
        switch (ptype) {
            case "1":
                pt = 0;
                break;
            case "2":
                pt = 1;
                break;
        }
        switch (pt) {
            case 0:
                spnPersType.setText(ctx.getResources().getString(R.string.sim_pers_type_1));
                break;
            case 1:
                spnPersType.setText(ctx.getResources().getString(R.string.sim_pers_type_2));
                break;
        }
        // Maps number-type tags "1" to "5" to their labels; any other tag leaves the text as it
        // was.
        int nt = -1;
        String ntype = spnNumType.getTag().toString();
        switch (ntype) {
            case "1":
                nt = 0;
                break;
            case "2":
                nt = 1;
                break;
            case "3":
                nt = 2;
                break;
            case "4":
                nt = 3;
                break;
            case "5":
                nt = 4;
                break;
        }
        switch (nt) {
            case 0:
                spnNumType.setText(ctx.getResources().getString(R.string.sim_num_type_1));
                break;
            case 1:
                spnNumType.setText(ctx.getResources().getString(R.string.sim_num_type_2));
                break;
            case 2:
                spnNumType.setText(ctx.getResources().getString(R.string.sim_num_type_3));
                break;
            case 3:
                spnNumType.setText(ctx.getResources().getString(R.string.sim_num_type_4));
                break;
            case 4:
                spnNumType.setText(ctx.getResources().getString(R.string.sim_num_type_5));
                break;
        }
    }

    public void post() {
        if (isCorrectDate()) {
            // Shows a progress dialog that the user cannot cancel; every reply path below closes
            // it through dismiss.
            StartWatingProgress(ctx.getResources().getString(R.string.act_sending_id));
            String Space = ctx.getResources().getString(R.string.smstext_parser);
            // The user token joins password, next sequence number, operation name and device ESN
            // with the smstext_parser separator.
            String UserToken = WebAPIAsync.USERPWD + Space + String.valueOf(WebAPIAsync.SEQ()) +
                    Space + "DoSales" + Space + Crypto.getDeviceESN(ctx);
            // The field order is the request layout: service code, document number, four names,
            // person number, person type, issue date, birth date, SIM id, number type, person
            // number again and note. Text fields are trimmed, while tags and date texts are sent
            // as they are.
            String OperationToken = RuimServiceType + Space +
                    txtDocumentNo.getText().toString().trim() + Space +
                    txtFirstName.getText().toString().trim() + Space +
                    txtFatherName.getText().toString().trim() + Space +
                    txtGFatherName.getText().toString().trim() + Space +
                    txtFamilyName.getText().toString().trim() + Space +
                    txtPersNo.getText().toString().trim() + Space +
                    spnPersType.getTag().toString() + Space +
                    btnIssueDate.getText().toString() + Space +
                    btnBirthDate.getText().toString() + Space +
                    txtSimId.getText().toString().trim() + Space +
                    spnNumType.getTag().toString() + Space +
                    txtPersNo.getText().toString().trim() + Space +
                    txtNote.getText().toString().trim();
            // Params[0] is the service name and also becomes PostMethod; each later entry is a
            // "name;value" pair, with both tokens encrypted under WebAPIAsync.ENCKEY.
            String[] Params = {
                    App.iService,
                    "UserID;" + WebAPIAsync.USERID,
                    "UserToken;" + "",
                    "OperationToken;" + ""
            };
            try {
                Params[2] = "UserToken;" + Crypto.Encrypt(UserToken, WebAPIAsync.ENCKEY);
                Params[3] = "OperationToken;" + Crypto.Encrypt(OperationToken, WebAPIAsync.ENCKEY);
                postAsync = new WebAPIAsync(new WebListener() {
                    @Override
                    public void OnWebPostSent(String s) {

                    }

                    @Override
                    public void OnWebPostResult(String Tag, String PostResult) {
                        dismiss();
                        // The reply uses the same separator as the tokens.
                        String[] Result = PostResult.split(ctx.getResources().getString(R.string.smstext_parser));
                        // OK and HOLD are accepted in any case. Field 1 is the application id and
                        // field 2 the new balance. For example, "OK", "123", "1,500" sets USERBAL
                        // to "1500" and saves the application under "123".
                        if (Result[0].toUpperCase().equals("OK") || Result[0].toUpperCase().equals("HOLD")) {
                            WebAPIAsync.USERBAL = Result[2].replace(",", "");
                            txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                            try {
                                saveApplication(Result[1]);
                                // The sync starts right after the save, whatever the save result.
                                DoUpload();
                            } catch (IOException e) {
                                dismiss();
                                e.printStackTrace();
                            }
                        } else {
                            btnSubmit.setEnabled(true);
                            // A rejected reply re-enables submit. When field 2 contains
                            // ECONNRESET, the alert shows field 1 in brackets followed by field 2,
                            // and any other reply shows the generic failure message.
                            if (Result.length >= 3) {
                                if (Result[2].toUpperCase().contains("ECONNRESET")) {
                                    WebAPIAsync.showAlertDialog(ctx, "(" + Result[1] + "): " + Result[2],
                                            ctx.getResources().getString(R.string.act_fail));
                                } else
                                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc),
                                            ctx.getResources().getString(R.string.act_fail));
                            } else
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc),
                                        ctx.getResources().getString(R.string.act_fail));
                            // Only an ECONNRESET reply calls WebAPIAsync.DESEQ, which follows the
                            // SEQ call made while building the user token.
                            if (Result.length >= 3 && Result[2].toUpperCase().contains("ECONNRESET"))
                                WebAPIAsync.DESEQ();
                        }
                    }

                    @Override
                    public void OnWebPostFail() {
                        // A failed send also re-enables submit so the user can try again.
                        dismiss();
                        btnSubmit.setEnabled(true);
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail),
                                (ctx.getResources().getString(R.string.act_fail)));
                    }
                });
                postAsync.PostMethod = Params[0];
                postAsync.execute(Params);
            } catch (Exception eE) {
                eE.printStackTrace();
                dismiss();
                btnSubmit.setEnabled(true);
                WebAPIAsync.showAlertDialog(ctx, eE.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        } else
            btnSubmit.setEnabled(true);
    }

    private void DoUpload() {
        // DataHelper.DoSync runs on a new plain thread that is not joined or tracked, so this
        // method returns at once and the UI goes on.
        final DataHelper dataHelper = new DataHelper(ctx);
        final Thread t = new Thread() {
            @Override
            public void run() {
                dataHelper.DoSync();
            }
        };
        t.start();
    }

    // progress dialog
    private void StartWatingProgress(String Title) {
        // The dialog style comes from a string resource parsed as an int, and parseInt throws if
        // that resource is not numeric. Each call makes a new dialog and replaces the progress
        // field.
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(Title);
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();
    }

    private void dismiss() {
        // The guard covers replies handled before any dialog was created.
        if (progress != null) progress.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Closes the application cursor opened by GetApplication, if there is one.
        if (c != null) c.close();
        super.onDestroy();
    }

    /**
     * Returns the button's bitmap without encoding it, or null when there is no drawable or it is
     * not a BitmapDrawable.
     */
    private Bitmap getBitmap(ImageButton imgView) {
        Bitmap ret = null;
        Drawable dd = imgView.getDrawable();
        if (dd != null) {
            try {
                ret = ((BitmapDrawable) dd).getBitmap();
            } catch (Exception eE) {
                ret = null;
            }
        } else ret = null;
        return ret;
    }
}

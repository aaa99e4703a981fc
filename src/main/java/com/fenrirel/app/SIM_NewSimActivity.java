/*
 * Collects, checks, stores and submits a new SIM application, and lets the user page through
 * stored applications with status 1. Scanner results fill the SIM and person number fields, and
 * gallery picks arrive through the static GalleryActivity.DoConfirm listener, which sets URI1,
 * URI2 or URI3. Submitting runs isCorrectDate, then saveApplication with the document number as a
 * placeholder id, then post. post sends encrypted tokens and base64 images through WebSet, and its
 * success reply lets UpdateApp swap in the server id. Reject withdraws the shown application and
 * sets AppStatus to 3, after which the reset button deletes the record. LINE_TYPE and TITLE are
 * static and must be set before the activity is created, because onCreate reads LINE_TYPE with
 * equals.
 */
package com.fenrirel.app;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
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
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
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

import com.valvino.lib.Crypto;
import com.valvino.lib.DialogListener;
import com.valvino.lib.ImageResize;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.iDialog;
import com.cyvatix.lib.WebSet;
import com.cyvatix.lib.WebSetListener;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * toolbar and txtBalance are not declared in this class, so they are inherited from BaseActivity.
 * Most form state lives in the fields below and is shared by the click handlers, the async reply
 * callbacks and the cursor paging methods.
 */
public class SIM_NewSimActivity extends BaseActivity {
    private DBHelper DB;
    private Context ctx;
    EditText txtDocumentNo, txtPersNo, txtSimId;
    EditSpinner spnNumType, spnPersType;
    RadioButton rdoSim, rdoProg;
    /**
     * Cursor that GetApplication and BakApplication step through. The first GetApplication call
     * opens it, and onDestroy closes it. While it is null, BakApplication does nothing.
     */
    private Cursor c;
    private TextView txtAmount, txtAppNo, txtOperAmount;
    /**
     * Base amount that getCost adds to each number-type price in the spinner list. onCreate sets
     * it before InitSpnner runs, so the list is built with the right base.
     */
    private int AMT = 0;
    /**
     * Status of the application on screen. doNew, saveApplication and post's success path set 1,
     * Reject's success path sets 3, and paging loads the stored value. Only the value 3 turns the
     * reset button into delete and relabels the buttons.
     */
    private int AppStatus = 0;

    /**
     * Current application id. saveApplication sets it to its argument, post's success path
     * replaces it with the server's id, and paging loads it from the row. Reject encrypts it as
     * its operation token.
     */
    private String APP_ID;
    Button btnReset, btnSubmit, btnFallBack;
    public static String TITLE = "";
    public static String[] messages;
    /**
     * One ContentValues is reused for every save. Each saveApplication call puts every key again,
     * so values from an earlier save are overwritten rather than left behind.
     */
    private ContentValues values = new ContentValues();
    /**
     * Request ids for the three image slots. doGallery passes the id through GalleryActivity.Tag,
     * and the DoSelect callback uses it to choose URI1, URI2 or URI3. Scanner requests use 111 and
     * 211 instead.
     */
    public static final int CAMERA_PIC1_REQUEST = 1;
    public static final int CAMERA_PIC2_REQUEST = 2;
    public static final int CAMERA_PIC3_REQUEST = 3;

    Button btnCameFace1, btnCameFace2, btnContCame;
    ImageButton btnFace1, btnFace2, btnContImage, btnSimScan, btnCardScan, btnBack, btnNext;
    /**
     * URI1 and URI3 are required by isCorrectDate, and URI2 is optional. saveApplication stores
     * URI1 and URI2 joined by '#', and getImageArray sends two or three images depending on
     * whether URI2 is set.
     */
    private Uri URI1, URI2, URI3;
    private File actualImage;
    private ImageResize IR;
    /**
     * Service code that post and Reject place first in the operation token, and the key for every
     * cost lookup. The SIM radio gives "40", or "42" when LINE_TYPE is not "1". The programmable
     * radio gives "41", or "43". GetApplication copies it from the row's AppType.
     */
    private String RuimServiceType;
    /**
     * Static and read with equals in onCreate and doNew, so it must be non-null before the
     * activity starts. GetApplication and BakApplication overwrite it from each loaded row, which
     * changes the code that a later doNew or save picks.
     */
    public static String LINE_TYPE;
    private WebAPIAsync postAsync;
    /**
     * Only the latest progress dialog is referenced. Each StartWatingProgress call replaces it,
     * and dismiss closes that one.
     */
    private ProgressDialog progress;
    DialogFragment dialogfragment;

    /**
     * Finds views and wires listeners. The order matters: txtOperAmount is found before the first
     * cost lookup, AMT is set before InitSpnner, and every view that doNew touches is found before
     * doNew runs at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_sim);
        ctx = this;
        DB = new DBHelper(ctx);
        IR = new ImageResize(ctx);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView txtHeader = (TextView) toolbar.findViewById(R.id.title_text);
        txtHeader.setText(TITLE);
        txtOperAmount = (TextView) findViewById(R.id.txt_oper_amount);
        // Shows WebAPIAsync.USERBAL as it is when the screen opens. The success callbacks of post
        // and Reject rewrite this label after the server returns a new balance.
        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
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
        btnNext.setEnabled(true);
        // Worked example: with LINE_TYPE "1" the base is 1550, so the second spinner entry costs
        // 1550 + 4400 = 5950. With any other line type the base is 990, giving 5390.
        AMT = LINE_TYPE.equals("1") ? 1550 : 990;
        ImageButton btnHeader = (ImageButton) toolbar.findViewById(R.id.btn_back);
        btnHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The ZXing scanner needs this display setup before CaptureActivity is first started by
        // Sacn.
        ZXingLibrary.initDisplayOpinion(this);

        btnSimScan = (ImageButton) findViewById(R.id.sim_btn_sim_scan);
        btnSimScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request id 111 makes onActivityResult put the scanned text into txtSimId. The
                // card button below uses 211, which falls into the other branch and fills
                // txtPersNo.
                Sacn(111);
            }
        });
        btnCardScan = (ImageButton) findViewById(R.id.sim_btn_card_scan);
        btnCardScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sacn(211);
            }
        });
        spnNumType = (EditSpinner) findViewById(R.id.sim_txt_num_type);
        spnPersType = (EditSpinner) findViewById(R.id.sim_txt_pers_type);
        spnNumType.setEditable(false);
        spnPersType.setEditable(false);
        txtAmount = (TextView) findViewById(R.id.sim_txt_amount);
        btnCameFace1 = (Button) findViewById(R.id.sim_btn_came_face1);
        btnCameFace1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image does not come back through onActivityResult. It arrives through
                // the GalleryActivity.DoConfirm listener registered further down, keyed by this
                // request id.
                doGallery(CAMERA_PIC1_REQUEST);
            }
        });
        btnCameFace2 = (Button) findViewById(R.id.sim_btn_came_face2);
        btnCameFace2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doGallery(CAMERA_PIC2_REQUEST);
            }
        });

        btnContCame = (Button) findViewById(R.id.sim_btn_cont_came);
        btnContCame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doGallery(CAMERA_PIC3_REQUEST);
            }
        });
        btnFace1 = (ImageButton) findViewById(R.id.sim_btn_pers_face1);
        btnFace2 = (ImageButton) findViewById(R.id.sim_btn_pers_face2);
        btnContImage = (ImageButton) findViewById(R.id.sim_btn_cont_image);
        rdoProg = (RadioButton) findViewById(R.id.sim_rdo_prog_number);

        rdoProg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to a programmable number picks the odd service code, prefills a fixed
                // five-character prefix with the cursor after it, and disables SIM scanning. It
                // then recomputes the cost. getTag must be non-null here, which doNew guarantees
                // by setting the tag to "1".
                RuimServiceType = LINE_TYPE.equals("1") ? "41" : "43";
                txtSimId.setText("42103");
                txtSimId.setSelection(5);
                btnSimScan.setEnabled(false);
                CalcAmount(spnNumType.getTag().toString());
            }
        });

        rdoSim = (RadioButton) findViewById(R.id.sim_rdo_ruim_number);
        rdoSim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RuimServiceType = "2";
                RuimServiceType = LINE_TYPE.equals("1") ? "40" : "42";
                // Back on the SIM radio, the prefix is cleared and scanning is enabled again so a
                // 20-character SIM id can be scanned. The cost is recomputed with the even service
                // code.
                txtSimId.setText("");
                btnSimScan.setEnabled(true);
                CalcAmount(spnNumType.getTag().toString());
            }
        });
        // Matches the default checked SIM radio, so the first cost label is right before any radio
        // click. doNew repeats this on every reset.
        RuimServiceType = LINE_TYPE.equals("1") ? "40" : "42";
        txtOperAmount.setText(DB.GetValueOfCode(RuimServiceType, "SALESSERVICECOST", false));


        txtDocumentNo = (EditText) findViewById(R.id.txt_sim_doc_no);
        txtPersNo = (EditText) findViewById(R.id.sim_txt_pers_no);
        txtSimId = (EditText) findViewById(R.id.sim_txt_sim_no);
        btnReset = (Button) findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // After a withdrawal (AppStatus 3), the reset button deletes the local record, but
                // only after a yes/no question. In any other state it just clears the form for a
                // new entry.
                if (AppStatus != 3) {
                    doNew();
                    txtDocumentNo.requestFocus();
                } else {
                    String alert = ctx.getResources().getString(R.string.sim_del_app_alert);
                    // The answer listener is registered before the question dialog is shown below,
                    // so that the yes answer reaches delApp.
                    iDialog.OnSelect(new DialogListener() {
                        @Override
                        public void OnSelected(boolean selected) {
                            if (selected) {
                                WebAPIAsync.CONTEXT = ctx;
                                delApp();
                            }
                        }
                    });

                    iDialog.showQuestionDialog(ctx, alert + ctx.getResources().getString(R.string.act_qMark), ctx.getResources().getString(R.string.act_warning), ctx.getResources().getString(R.string.act_yes), ctx.getResources().getString(R.string.act_no));

                }
            }
        });
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submit is disabled at once so that repeated taps cannot start a second save and
                // post. It is re-enabled when validation fails, when an exception is thrown here,
                // or in post's failure paths.
                btnSubmit.setEnabled(false);
                try {
                    if (isCorrectDate()) {
                        // The form is saved and posted only when DB.DeleteSimAppByDocNo returns
                        // true and saveApplication then returns true. Any exception from
                        // validation, for example a non-numeric balance, lands in the catch below.
                        if (DB.DeleteSimAppByDocNo(txtDocumentNo.getText().toString())) {
                            if (saveApplication(txtDocumentNo.getText().toString())) {
                                post();
                            }
                        }
                    } else {
                        btnSubmit.setEnabled(true);
                    }
                } catch (Exception e) {
                    btnSubmit.setEnabled(true);
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));
                }
            }
        });
        btnFallBack = (Button) findViewById(R.id.btn_fall_back);
        btnFallBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled while the confirmation dialog is open. The dialog's no button
                // re-enables it, and Reject's reply callbacks set it again once the server
                // answers.
                btnFallBack.setEnabled(false);
                try {
                    ConfirmFallBack();
                } catch (Exception e) {
                    btnFallBack.setEnabled(true);
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));
                }
            }
        });
        // The listener is static on GalleryActivity and receives the request id that doGallery
        // stored. Ids 1 and 3 go to URI1 and URI3, and any other id goes to URI2. The value from
        // IR.Do is stored before loadimage reads the bitmap from that same field.
        GalleryActivity.DoConfirm(new GalleryListener() {

            @Override
            public void DoSelect(boolean status, Object newValue, int listId, Uri uri) {
                if (status) {
                    if (listId == CAMERA_PIC3_REQUEST) {
                        URI3 = IR.Do(uri, listId, "file");
                    } else if (listId == CAMERA_PIC1_REQUEST) {
                        URI1 = IR.Do(uri, listId, "file");
                    } else {
                        URI2 = IR.Do(uri, listId, "file");
                    }
                    loadimage(listId, newValue);
                }
            }
        });
        // InitSpnner must run before doNew because it installs the spinner items and selection
        // listeners. doNew then resets the tags and labels again.
        InitSpnner();

        doNew();


        btnFace1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bitmap is handed over through the static SIM_ImagePriview.IMAGE field before
                // the preview starts. It is null when the button has no image or the image is not
                // a BitmapDrawable.
                SIM_ImagePriview.IMAGE = getBitmap(btnFace1);
                SIM_ImagePriview.TITLE = ctx.
                        getResources().getString(R.string.sim_image_priview_title);
                Intent intent = new Intent(ctx, SIM_ImagePriview.class);
                ctx.startActivity(intent);

            }
        });

        btnContImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SIM_ImagePriview.IMAGE = getBitmap(btnContImage);
                SIM_ImagePriview.TITLE = ctx.
                        getResources().getString(R.string.sim_image_priview_title);
                Intent intent = new Intent(ctx, SIM_ImagePriview.class);
                ctx.startActivity(intent);

            }
        });
        // Programmable numbers are limited to 15 characters
        txtSimId.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s != null && !s.equals("") && s.length() != 0) {
                    // Worked example: pasting 18 characters in programmable mode keeps the first
                    // 15. The setText call runs this watcher again with 15 characters, which fails
                    // the length test, so the cut does not repeat.
                    if (rdoProg.isChecked() && s.toString().length() > 15) {
                        String res = s.toString().substring(0, 15);
                        txtSimId.setText(res);
                        // setText puts the cursor at the start, so it is moved back to the end of
                        // the cut text.
                        txtSimId.setSelection(res.length());
                    }


                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });


        txtDocumentNo.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // The cursor is closed and set to null before the superclass teardown, so it does not
        // outlive the activity.
        if (c != null) {
            c.close();
            c = null;
        }
        super.onDestroy();
    }

    private void loadDate(final Button btn) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        Calendar cal = Calendar.getInstance();
        String sDate = formatter.format(cal.getTime());
        sDate = DB.translateNum(sDate);
        String[] arr = sDate.split("/");
        int year = 2019, month = 1, day = 1;
        try {
            year = Integer.parseInt(arr[2]);
            month = Integer.parseInt(arr[1]) - 1;
            day = Integer.parseInt(arr[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final DatePickerDialog pd = new DatePickerDialog(ctx,
                android.app.DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth,
                                  int selectedDay) {
                String date = String.format("%04d", view.getYear()) + "/" + String.format("%02d", view.getMonth() + 1) + "/" + String.format("%02d", view.getDayOfMonth());
                date = DB.translateNum(date);
                btn.setText(date);
                btn.setTag(date);
            }
        }, year, month, day);
        pd.show();
    }

    /**
     * Returns the form to a blank new application. It clears the text fields, tags, image URIs and
     * previews, selects the SIM radio with its service code and cost label, sets AppStatus to 1
     * with only submit enabled, and restores number type 1 with amount "0".
     */
    private void doNew() {
        txtDocumentNo.setText("");
        txtAmount.setText("");
        txtPersNo.setText("");
        txtSimId.setText("");
        spnPersType.setText("");
        spnNumType.setText("");
        // The person-type tag is left as "" so isCorrectDate rejects the form until a type is
        // chosen. The number-type tag is set back to "1" a few lines below.
        spnPersType.setTag("");
        spnNumType.setTag("");

        txtAppNo.setText("");

        URI3 = null;
        URI1 = null;
        URI2 = null;

        rdoSim.setChecked(true);
        RuimServiceType = LINE_TYPE.equals("1") ? "40" : "42";
        txtOperAmount.setText(DB.GetValueOfCode(RuimServiceType, "SALESSERVICECOST", false));
        rdoProg.setChecked(false);
        btnFace1.setImageBitmap(null);
        btnFace2.setImageBitmap(null);
        btnContImage.setImageBitmap(null);

        // AppStatus must be 1 before setButtonLabel runs, so labels left over from delete mode
        // revert to submit and new.
        AppStatus = 1;
        btnFallBack.setEnabled(false);
        btnSubmit.setEnabled(true);
        setButtonLabel();
        // Setting the tag to "1" after the clear above keeps it non-empty, so the radio handlers
        // can pass it to CalcAmount without a null or empty value.
        spnNumType.setTag("1");
        spnNumType.setText(ctx.getResources().getString(R.string.sim_num_type_1));
        txtAmount.setText("0");

    }

    /**
     * Sets the submit and reset tags to the string form of the status ("3" or "1") and picks the
     * matching resource labels. This is only called from doNew, post's success path, Reject's
     * success path and the status-3 branch of paging.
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
     * The request id travels through the static GalleryActivity.Tag instead of an intent extra.
     * DoSelect reads it back as listId. The intent is started with FLAG_ACTIVITY_NEW_TASK.
     */
    private void doGallery(int currentId) {
        GalleryActivity.Tag = currentId;
        Intent intent = new Intent(ctx, GalleryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * The given id becomes the requestCode of the scanner result, which onActivityResult uses to
     * choose the target field.
     */
    private void Sacn(int resultId) {
        startActivityForResult(new Intent(getApplication(), CaptureActivity.class), resultId);
    }

    /**
     * Codes 1 and 2 reload image previews from the stored URIs, and errors there are swallowed.
     * Code 111 fills the SIM id, and every other code fills the person number. Scanner text is
     * used only when the bundle reports RESULT_SUCCESS.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode <= 2) {
            try {
                if (requestCode == 1) {
                    Bitmap photo1 = MediaStore.Images.Media
                            .getBitmap(getContentResolver(), URI1);
                    btnFace1.setImageBitmap(photo1);
                } else if (requestCode == 2) {
                    Bitmap photo2 = MediaStore.Images.Media
                            .getBitmap(getContentResolver(), URI3);
                    btnContImage.setImageBitmap(photo2);
                }

            } catch (Exception e) {
            }

            return;
        } else if (requestCode == 111) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    return;
                }
                if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                    String result = bundle.getString(CodeUtils.RESULT_STRING);
                    txtSimId.setText(result);
                } else if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_FAILED) {
                }
            }
        } else {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    return;
                }
                if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                    String result = bundle.getString(CodeUtils.RESULT_STRING);
                    txtPersNo.setText(result);
                    ;
                } else if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_FAILED) {
                }
            }
        }

    }

    /**
     * Shows the bitmap for slot r from its URI, or clears the preview when newValue is null. If
     * reading the bitmap throws, both the URI and the preview of that slot are cleared. For slots
     * 1 and 3, isCorrectDate then asks for the image again.
     */
    private void loadimage(int r, Object newValue) {
        try {

            if (r == CAMERA_PIC3_REQUEST) {
                if (newValue != null) {
                    Bitmap photo2 = MediaStore.Images.Media
                            .getBitmap(getContentResolver(), URI3);
                    btnContImage.setImageBitmap(photo2);
                } else {
                    btnContImage.setImageBitmap(null);
                }

            } else if (r == CAMERA_PIC1_REQUEST) {
                if (newValue != null) {
                    Bitmap photo1 = MediaStore.Images.Media
                            .getBitmap(getContentResolver(), URI1);
                    btnFace1.setImageBitmap(photo1);
                } else {
                    btnFace1.setImageBitmap(null);
                }
            } else if (r == CAMERA_PIC2_REQUEST) {
                if (newValue != null) {
                    Bitmap photo2 = MediaStore.Images.Media
                            .getBitmap(getContentResolver(), URI2);
                    btnFace2.setImageBitmap(photo2);
                } else {
                    btnFace2.setImageBitmap(null);
                }
            }


        } catch (Exception e) {
            e.getMessage();
            if (r == CAMERA_PIC3_REQUEST) {
                URI3 = null;
                btnContImage.setImageBitmap(null);
            } else if (r == CAMERA_PIC1_REQUEST) {
                URI1 = null;
                btnFace1.setImageBitmap(null);
            } else if (r == CAMERA_PIC2_REQUEST) {
                URI2 = null;
                btnFace2.setImageBitmap(null);
            }
        }

    }

    private void setImage(Uri URI, ImageButton button) {
        Bitmap photo = null;
        try {
            photo = MediaStore.Images.Media
                    .getBitmap(getContentResolver(), URI);
        } catch (IOException e) {
            e.printStackTrace();
        }
        button.setImageBitmap(photo);
    }

    /**
     * Returns AMT plus the given price as text. Worked example: with AMT 990, getCost("16500")
     * gives "17490". A non-numeric argument throws NumberFormatException.
     */
    private String getCost(String num) {
        int nu = Integer.parseInt(num);
        return String.valueOf(AMT + nu);
    }

    /**
     * Builds six number types, each carrying its cost from getCost, and two person types. It
     * installs the lists and then the selection listeners, which keep each spinner's tag equal to
     * the chosen item's value.
     */
    private void InitSpnner() {
        List<NameValue> items = new ArrayList<NameValue>();
        items.add(new NameValue("1", ctx.getResources().getString(R.string.sim_num_type_1), getCost("0")));
        items.add(new NameValue("2", ctx.getResources().getString(R.string.sim_num_type_2), getCost("4400")));
        items.add(new NameValue("3", ctx.getResources().getString(R.string.sim_num_type_3), getCost("16500")));
        items.add(new NameValue("4", ctx.getResources().getString(R.string.sim_num_type_4), getCost("33000")));
        items.add(new NameValue("5", ctx.getResources().getString(R.string.sim_num_type_5), getCost("55000")));
        items.add(new NameValue("6", ctx.getResources().getString(R.string.sim_num_type_6), getCost("77000")));
        new DBHelper(ctx).InitSpnner(spnNumType, items);
        spnNumType.setTag("1");
        spnNumType.setText(ctx.getResources().getString(R.string.sim_num_type_1));
        txtAmount.setText("0");
        List<NameValue> types = new ArrayList<NameValue>();
        types.add(new NameValue("1", ctx.getResources().getString(R.string.sim_pers_type_1)));
        types.add(new NameValue("2", ctx.getResources().getString(R.string.sim_pers_type_2)));
        new DBHelper(ctx).InitSpnner(spnPersType, types);
        spnNumType.SelectedItemListener(new SelectedItemListener() {

            @Override
            public void OnSelectedItem(Object Item) {
                if (Item != null) {
                    // The tag and txtAmount are updated before CalcAmount runs, because CalcAmount
                    // reads both to choose its branch.
                    spnNumType.setTag(((NameValue) Item).getValue());
                    txtAmount.setText(DB.GetValueOfId(((NameValue) Item).getValue(), "NEWNUMTYPECOST"));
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
            public void OnSelectedItem(Object Item) {
                if (Item != null) {
                    spnPersType.setTag(((NameValue) Item).getValue());
                } else {
                    spnPersType.setTag("");
                }

            }
        });
    }

    /**
     * An empty tag, or an amount of "0" or "", shows the ready-made service cost text. Otherwise
     * two lookups are parsed and summed, and an empty lookup is dropped. If both lookups are
     * empty, the label falls back to the service-only text. Worked example: "4400" and "990" give
     * 5390.0, printed with one decimal because it is a Double. Non-numeric lookup text throws
     * NumberFormatException.
     */
    private void CalcAmount(String param) {
        if (param.equals("")) {
            txtOperAmount.setText(DB.GetValueOfCode(RuimServiceType, "SALESSERVICECOST", false));
        } else if (txtAmount.getText().toString().trim().equals("0") ||
                txtAmount.getText().toString().trim().equals("")) {
            txtOperAmount.setText(DB.GetValueOfCode(RuimServiceType, "SALESSERVICECOST", false));
        } else {
            String traNum = DB.GetValueOfId(param, "NEWNUMTYPECOST");
            String trafer = DB.GetValueOfId(RuimServiceType, "SALESSERVICECOST");
            if (trafer.equals("") && traNum.equals("")) {
                txtOperAmount.setText(DB.GetValueOfCode(RuimServiceType, "SALESSERVICECOST", false));
            } else if (traNum.equals("")) {
                Double value = (Double.parseDouble(trafer));
                txtOperAmount.setText(ctx.getResources().getString(R.string.act_oper_cost) + value + " " + ctx.getResources().getString(R.string.act_rial));
            } else if (trafer.equals("")) {
                Double value = (Double.parseDouble(traNum));
                txtOperAmount.setText(ctx.getResources().getString(R.string.act_oper_cost) + value + " " + ctx.getResources().getString(R.string.act_rial));
            } else {
                Double value = (Double.parseDouble(traNum) + Double.parseDouble(trafer));
                txtOperAmount.setText(ctx.getResources().getString(R.string.act_oper_cost) + value + " " + ctx.getResources().getString(R.string.act_rial));
            }
        }
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, showing its alert and
     * returning false. The order is: SIM id length, person number, person type, the two required
     * images, then balance against the service cost.
     */
    private boolean isCorrectDate() {
        //Sim
        if (rdoSim.isChecked()) {
            // A SIM id must be exactly 20 characters, and a programmable number exactly 15. For
            // example, a 19-character scan is rejected.
            if (txtSimId.getText().toString().length() != 20) {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_simno), ctx.getResources().getString(R.string.act_error));
                return false;
            }
        } else {
            if (txtSimId.getText().toString().length() != 15) {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_simno), ctx.getResources().getString(R.string.act_error));
                return false;
            } else if (txtDocumentNo.getText().toString().equals("")) {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_sim_docno), ctx.getResources().getString(R.string.act_error));
                return false;
            }
        }
        //Pers

        if (txtPersNo.getText().toString().equals("")) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_persno), ctx.getResources().getString(R.string.act_error));
            return false;
        } else if (spnPersType.getTag() != null) {
            // An empty type is left to the type check below, which shows its alert and returns
            // false.
            if (spnPersType.getTag().toString().equals("1")) {
                // Person type "1" requires exactly 11 characters. Any other non-empty type only
                // requires the field to be non-empty.
                if (txtPersNo.getText().toString().length() != 11) {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_persno), ctx.getResources().getString(R.string.act_error));
                    return false;
                }
            } else if (txtPersNo.getText().toString().length() == 0) {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_persno), ctx.getResources().getString(R.string.act_error));
                return false;
            }
        } else {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_persno), ctx.getResources().getString(R.string.act_error));
        }
        // getTag is assumed non-null here. doNew and the person-type listener always set a string,
        // so "" means nothing was chosen.
        if (spnPersType.getTag().toString().equals("")) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_pers_type), ctx.getResources().getString(R.string.act_error));
            return false;
        }
        //Img
        if (URI3 == null || URI1 == null) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_imgs), ctx.getResources().getString(R.string.act_error));
            return false;
        }
        //Balance
        double trafer = Double.parseDouble(DB.GetValueOfCode(RuimServiceType, "SALESSERVICECOST", true));
        double bal = Double.parseDouble(WebAPIAsync.USERBAL.replace(",", ""));
        if (trafer > bal) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_error));
            return false;
        }
        return true;
    }

    /**
     * Deletes only when the screen is in the withdrawn state and shows a non-empty application
     * number. On success it resets the form and focuses the document number.
     */
    private void delApp() {
        String appNo = txtAppNo.getText().toString();
        if (AppStatus == 3 && !appNo.equals("")) {
            if (DB.DeleteSimApp(appNo)) {
                doNew();
                txtDocumentNo.requestFocus();
            }

        }

    }


    /**
     * Replaces the placeholder AppId, and the shown number that delete reads, with the id the
     * server returned. saveApplication stores the
     * document number as AppId, so the condition AppId=OurOID matches only rows still holding that
     * placeholder. A row that already has a server id is left alone.
     */
    private boolean UpdateApp(String result) {
        // The field and the label take the new id before the update runs, so they show it even
        // when DB.UpdateApp returns false.
        APP_ID = result;
        txtAppNo.setText(APP_ID);
        // Quotes are doubled so the values cannot break out of the SQL literals
        String sql = "UPDATE NEW_SIM SET AppId='" + APP_ID.replace("'", "''") + "'" +
                " WHERE OurOID='" + txtDocumentNo.getText().toString().replace("'", "''") + "' AND AppId=OurOID";
        // The success alert appears only when the update call returns true. post ignores the
        // return value either way.
        if (DB.UpdateApp(sql)) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_do_app_success), ctx.getResources().getString(R.string.act_succes));
            return true;
        } else {
            return false;
        }

    }

    /**
     * Submit calls this with the document number, so AppId equals OurOID until UpdateApp replaces
     * it. URI1 and URI3 must be non-null, otherwise toString throws NullPointerException.
     * isCorrectDate checks this before submit reaches here.
     */
    public boolean saveApplication(String res) throws IOException {
        APP_ID = res;
        values.put("AppId", APP_ID);
        values.put("OurOID", txtDocumentNo.getText().toString());
        values.put("LineType", LINE_TYPE);
        values.put("MobileNo", "");
        if (LINE_TYPE.equals("1")) {
            // AppType follows the same mapping as RuimServiceType. GetApplication reads it back
            // into RuimServiceType and treats "40" and "42" as the SIM radio.
            String typeString = rdoSim.isChecked() ? "40" : "41";
            values.put("AppType", typeString);
        } else {
            String typeString = rdoSim.isChecked() ? "42" : "43";
            values.put("AppType", typeString);
        }
        values.put("PerType", spnPersType.getTag().toString());
        values.put("PersNo", txtPersNo.getText().toString());
        values.put("SIMId", txtSimId.getText().toString());
        values.put("NumType", spnNumType.getTag().toString());
        values.put("NumCost", txtAmount.getText().toString());
        if (URI2 != null) {
            // The two person images are joined by '#', for example "u1#u2". The paging methods
            // split on '#' and treat a single part as no second image.
            values.put("PersIMG1", URI1.toString() + "#" + URI2.toString());
        } else {
            values.put("PersIMG1", URI1.toString());
        }
        values.put("ContIMG", URI3.toString());
        values.put("AppStatus", 1);
        values.put("TransType", LINE_TYPE);
        // The in-memory status is set to 1 here as well as in the row, so the buttons match what
        // was stored.
        AppStatus = 1;
        if (DB.SaveNewSim(values)) {
            txtAppNo.setText(APP_ID);
            Toast.makeText(this, "Successfully", Toast.LENGTH_SHORT).show();
            return true;
        } else {
            Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show();
            return false;
        }


    }

    private byte[] getImage(ImageButton button) {
        byte[] buffer = null;
        Drawable mDrawable = button.getDrawable();

        if (mDrawable != null) {
            try {

                Bitmap mBitmap = ((BitmapDrawable) mDrawable).getBitmap();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                buffer = baos.toByteArray();
            } catch (Exception e) {

            }
        }
        return buffer;
    }

    /**
     * On the first call the cursor is null, so it is fetched for status "1" and the current
     * LINE_TYPE, and the method calls itself. The recursive call takes the first branch and moves
     * to the first row, so it does not loop. Later calls advance one row, and at the end nothing
     * changes. An exception shows a toast and can leave the form partly filled.
     */
    public void GetApplication() {
        if (this.c != null) {
            if (this.c.moveToNext()) {
                try {


                    String string = this.c.getString(this.c.getColumnIndex("PersIMG1"));
                    // One part means only URI1 was stored, two parts mean URI1 and URI2. The
                    // second preview is cleared when there is no second part.
                    String[] imgs = string.split("#");
                    this.URI1 = Uri.parse(imgs[0]);
                    Bitmap photo = MediaStore.Images.Media
                            .getBitmap(getContentResolver(), this.URI1);
                    btnFace1.setImageBitmap(photo);
                    if (imgs.length > 1) {
                        this.URI2 = Uri.parse(imgs[1]);
                        photo = MediaStore.Images.Media
                                .getBitmap(getContentResolver(), this.URI2);
                        btnFace2.setImageBitmap(photo);
                    } else {
                        this.URI2 = null;
                        btnFace2.setImageBitmap(null);
                    }

                    string = this.c.getString(this.c.getColumnIndex("ContIMG"));
                    this.URI3 = Uri.parse(string);
                    photo = MediaStore.Images.Media
                            .getBitmap(getContentResolver(), this.URI3);
                    btnContImage.setImageBitmap(photo);

                    APP_ID = this.c.getString(this.c.getColumnIndex("AppId"));
                    string = this.c.getString(this.c.getColumnIndex("OurOID"));
                    txtDocumentNo.setText(string);
                    txtAppNo.setText(APP_ID);
                    string = this.c.getString(this.c.getColumnIndex("AppType"));
                    // The row's AppType becomes the live service code. "40" and "42" check the SIM
                    // radio, and any other value checks the programmable radio.
                    RuimServiceType = string;
                    switch (string) {
                        case "40":
                        case "42":
                            rdoProg.setChecked(false);
                            rdoSim.setChecked(true);
                            break;
                        default:
                            rdoProg.setChecked(true);
                            rdoSim.setChecked(false);
                            break;
                    }

                    // Overwrites the static line type with the row's value. Later doNew,
                    // saveApplication and cost lookups use it, but AMT keeps the value set in
                    // onCreate.
                    LINE_TYPE = this.c.getString(this.c.getColumnIndex("LineType"));
                    // Only the tags are restored here. FillSpnner, called at the end, turns them
                    // back into spinner labels.
                    spnPersType.setTag(this.c.getString(this.c.getColumnIndex("PerType")));
                    txtPersNo.setText(this.c.getString(this.c.getColumnIndex("PersNo")));
                    txtSimId.setText(this.c.getString(this.c.getColumnIndex("SIMId")));
                    spnNumType.setTag(this.c.getString(this.c.getColumnIndex("NumType")));
                    txtAmount.setText(this.c.getString(this.c.getColumnIndex("NumCost")));


                    // Statuses 1 and 2 disable submit and enable withdrawal. Status 3 enables
                    // submit and switches to delete mode. Status 4 enables submit only. Any other
                    // status leaves the buttons as they were.
                    AppStatus = this.c.getInt(this.c.getColumnIndex("AppStatus"));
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
                            btnSubmit.setEnabled(true);
                            btnFallBack.setEnabled(false);
                            break;
                        default:
                            break;
                    }
                    FillSpnner();

                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            this.c = DB.GetSimAppByStatus("1", LINE_TYPE);
            if (this.c != null) {
                GetApplication();
            }
        }
    }

    /**
     * Same loading steps as GetApplication, but it moves one row back. It never opens the cursor
     * itself, so it has no effect until GetApplication has run once.
     */
    public void BakApplication() {
        if (this.c != null) {
            if (this.c.moveToPrevious()) {
                try {

                    String string = this.c.getString(this.c.getColumnIndex("PersIMG1"));
                    String[] imgs = string.split("#");
                    this.URI1 = Uri.parse(imgs[0]);
                    Bitmap photo = MediaStore.Images.Media
                            .getBitmap(getContentResolver(), this.URI1);
                    btnFace1.setImageBitmap(photo);
                    if (imgs.length > 1) {
                        this.URI2 = Uri.parse(imgs[1]);
                        photo = MediaStore.Images.Media
                                .getBitmap(getContentResolver(), this.URI2);
                        btnFace2.setImageBitmap(photo);
                    } else {
                        this.URI2 = null;
                        btnFace2.setImageBitmap(null);
                    }

                    string = this.c.getString(this.c.getColumnIndex("ContIMG"));
                    this.URI3 = Uri.parse(string);
                    photo = MediaStore.Images.Media
                            .getBitmap(getContentResolver(), this.URI3);
                    btnContImage.setImageBitmap(photo);

                    APP_ID = this.c.getString(this.c.getColumnIndex("AppId"));
                    string = this.c.getString(this.c.getColumnIndex("OurOID"));
                    txtDocumentNo.setText(string);
                    txtAppNo.setText(APP_ID);
                    string = this.c.getString(this.c.getColumnIndex("AppType"));
                    RuimServiceType = string;
                    switch (string) {
                        case "40":
                        case "42":
                            rdoProg.setChecked(false);
                            rdoSim.setChecked(true);
                            break;
                        default:
                            rdoProg.setChecked(true);
                            rdoSim.setChecked(false);
                            break;
                    }

                    LINE_TYPE = this.c.getString(this.c.getColumnIndex("LineType"));
                    spnPersType.setTag(this.c.getString(this.c.getColumnIndex("PerType")));
                    txtPersNo.setText(this.c.getString(this.c.getColumnIndex("PersNo")));
                    txtSimId.setText(this.c.getString(this.c.getColumnIndex("SIMId")));
                    spnNumType.setTag(this.c.getString(this.c.getColumnIndex("NumType")));
                    txtAmount.setText(this.c.getString(this.c.getColumnIndex("NumCost")));


                    AppStatus = this.c.getInt(this.c.getColumnIndex("AppStatus"));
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
                            btnSubmit.setEnabled(true);
                            btnFallBack.setEnabled(false);
                            break;
                        default:
                            break;
                    }
                    FillSpnner();

                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Turns the stored tags back into spinner labels. Tags without a case here keep the current
     * text.
     */
    private void FillSpnner() {

        // getTag must be non-null. After paging it holds the stored PerType and NumType values.
        switch (spnPersType.getTag().toString()) {
            case "1":
                spnPersType.setText(ctx.getResources().getString(R.string.sim_pers_type_1));
                break;
            case "2":
                spnPersType.setText(ctx.getResources().getString(R.string.sim_pers_type_2));
                break;
        }
        switch (spnNumType.getTag().toString()) {
            case "1":

                spnNumType.setText(ctx.getResources().getString(R.string.sim_num_type_1));
                break;
            case "2":

                spnNumType.setText(ctx.getResources().getString(R.string.sim_num_type_2));
                break;
            case "3":

                spnNumType.setText(ctx.getResources().getString(R.string.sim_num_type_3));
                break;
            case "4":

                spnNumType.setText(ctx.getResources().getString(R.string.sim_num_type_4));
                break;
            case "5":

                spnNumType.setText(ctx.getResources().getString(R.string.sim_num_type_5));
                break;
            case "6":
                spnNumType.setText(ctx.getResources().getString(R.string.sim_num_type_6));
                break;

        }

    }

    public void post_old() {
        StartWatingProgress(ctx.getResources().getString(R.string.act_sending_id));
        String seq = ctx.getResources().getString(R.string.smstext_parser);
        String msg = WebAPIAsync.USERPWD;
        msg += seq + String.valueOf(WebAPIAsync.SEQ());
        msg += seq + "DoSales";
        //Device Token= DeviceID
        msg += seq + Crypto.getDeviceESN(ctx);
        String smsDetail = RuimServiceType + seq + txtDocumentNo.getText().toString().trim();
        smsDetail += seq + txtPersNo.getText().toString().trim();
        smsDetail += seq + spnPersType.getTag().toString();
        smsDetail += seq + txtSimId.getText().toString().trim();
        smsDetail += seq + spnNumType.getTag().toString();
        smsDetail += seq + txtAmount.getText().toString().trim();
        String[] arr = new String[4];
        arr[0] = App.iService;
        arr[1] = "UserID;" + WebAPIAsync.USERID;
        try {
            arr[2] = "UserToken;" + Crypto.Encrypt(msg, WebAPIAsync.ENCKEY);
            arr[3] = "OperationToken;" + Crypto.Encrypt(smsDetail, WebAPIAsync.ENCKEY);
            postAsync = new WebAPIAsync(new WebListener() {
                @Override
                public void OnWebPostResult(String Action, String result) {
                    dismiss();
                    String[] messages = result.split(ctx.getResources().getString(R.string.smstext_parser));
                    if (messages[0].toUpperCase().equals("OK") || messages[0].toUpperCase().equals("HOLD")) {
                        WebAPIAsync.USERBAL = messages[2].replace(",", "");
                        MainActivity.setUserbal();
                        BaseActivity.setUserbal();
                        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                        btnFallBack.setEnabled(true);
                        try {
                            saveApplication(messages[1]);
                            DoUpload();
                        } catch (IOException e) {
                            dismiss();
                            e.printStackTrace();
                        }
                    } else {
                        btnFallBack.setEnabled(false);
                        btnSubmit.setEnabled(true);
                        if (messages.length >= 3) {
                            WebAPIAsync.showAlertDialog(ctx, "(" + messages[1] + "): " + messages[2], ctx.getResources().getString(R.string.act_warning));

                        } else {
                            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));
                        }
                        if (messages.length >= 3 && messages[2].toUpperCase().contains("ECONNRESET")) {
                            WebAPIAsync.DESEQ();
                        }
                    }
                }

                @Override
                public void OnWebPostFail() {
                    dismiss();
                    btnFallBack.setEnabled(false);
                    btnSubmit.setEnabled(true);
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                }

                @Override
                public void OnWebPostSent(String result) {

                }
            });

            postAsync.PostMethod = arr[0];
            postAsync.execute(arr);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }

    }

    private void DoUpload() {
        final com.fenrirel.app.DataHelper dataHelper = new com.fenrirel.app.DataHelper(ctx);
        Thread thread = new Thread() {
            @Override
            public void run() {
                dataHelper.DoSync();
            }
        };
        thread.start();

    }

    /**
     * The dialog style is parsed from a string resource as an int, and a non-numeric value throws
     * NumberFormatException. The dialog cannot be cancelled, so it stays until a reply callback
     * calls dismiss.
     */
    private void StartWatingProgress(String title) {
        int style = Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style));
        progress = new ProgressDialog(ctx, style);
        progress.setTitle(title);
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * Safe to call before any progress dialog exists.
     */
    private void dismiss() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * Returns null when the button has no drawable. It also returns null when the drawable is not
     * a BitmapDrawable, because the ClassCastException is swallowed.
     */
    private Bitmap getBitmap(ImageButton button) {
        Bitmap mBitmap = null;
        Drawable mDrawable = button.getDrawable();
        if (mDrawable != null) {
            try {
                mBitmap = ((BitmapDrawable) mDrawable).getBitmap();
            } catch (Exception e) {

            }
        }
        return mBitmap;
    }

    /**
     * Yes closes the dialog and starts Reject. No closes it and re-enables the fall-back button,
     * which its click handler had disabled.
     */
    private void ConfirmFallBack() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(ctx.getResources().getString(R.string.Warning));
        String msg = "هل تريد بالتأكيد سحب الطلب" + "\n" + "سوف يتم إلغاء العملية من النظام";
        builder.setMessage(msg);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton(ctx.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                Reject();
            }

        });
        builder.setNegativeButton(ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                btnFallBack.setEnabled(true);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds two separator-joined strings from the smstext_parser resource and encrypts both with
     * WebAPIAsync.ENCKEY. The user token holds the password, a sequence value, "DoSales" and the
     * device ESN. The operation token holds the service code, document number, person number,
     * person type, SIM id, number type and amount. The request body is {"model": {...}} and is
     * sent through WebSet under "DoRequestOperation".
     */
    public void post() {
        StartWatingProgress(ctx.getResources().getString(R.string.act_sending_id));
        String seq = ctx.getResources().getString(R.string.smstext_parser);
        String msg = WebAPIAsync.USERPWD;
        msg += seq + String.valueOf(WebAPIAsync.SEQ());
        msg += seq + "DoSales";
        //Device Token= DeviceID
        msg += seq + Crypto.getDeviceESN(ctx);
        String smsDetail = RuimServiceType + seq + txtDocumentNo.getText().toString().trim();
        smsDetail += seq + txtPersNo.getText().toString().trim();
        smsDetail += seq + spnPersType.getTag().toString();
        smsDetail += seq + txtSimId.getText().toString().trim();
        smsDetail += seq + spnNumType.getTag().toString();
        smsDetail += seq + txtAmount.getText().toString().trim();
        // Holds two or three base64 strings, depending on whether URI2 is set.
        String[] imgs = getImageArray();
        try {
            JSONArray jsonImgs = new JSONArray(Arrays.asList(imgs));
            JSONObject model = new JSONObject();
            model.put("UserID", WebAPIAsync.USERID);
            model.put("UserToken", Crypto.Encrypt(msg, WebAPIAsync.ENCKEY));
            model.put("OperationToken", Crypto.Encrypt(smsDetail, WebAPIAsync.ENCKEY));
            // The model's AppId key carries WebAPIAsync.COMPANYID. The application id itself is
            // not part of this request.
            model.put("AppId", WebAPIAsync.COMPANYID);
            model.put("Images", jsonImgs);
            JSONObject body = new JSONObject();
            body.put("model", model);
            String[] url = new String[2];
            url[0] = "DoRequestOperation";
            url[1] = body.toString();
            try {
                new WebSet(ctx, new WebSetListener() {
                    @Override
                    public void OnWebPostResult(String Action, String result) {
                        dismiss();
                        String[] messages = result.split(ctx.getResources().getString(R.string.smstext_parser));
                        // The reply is split by the same separator. Worked example:
                        // "ok<sep>77<sep>4,500" counts as success because the case is ignored,
                        // sets USERBAL to "4500" and makes 77 the new application id. "HOLD" is
                        // handled the same way as "OK".
                        if (messages[0].toUpperCase().equals("OK") || messages[0].toUpperCase().equals("HOLD")) {
                            WebAPIAsync.USERBAL = messages[2].replace(",", "");
                            MainActivity.setUserbal();
                            BaseActivity.setUserbal();
                            txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                            btnFallBack.setEnabled(true);
                            try {
                                APP_ID = messages[1];
                                // UpdateApp replaces the placeholder id written by
                                // saveApplication. The status then returns to 1 and the labels are
                                // reset.
                                UpdateApp(APP_ID);
                                AppStatus = 1;
                                setButtonLabel();
                            } catch (Exception e) {
                                dismiss();
                                e.printStackTrace();
                            }
                        } else {
                            // On a refused request, withdrawal is turned off and submit is turned
                            // back on so the form can be sent again. A reply with at least three
                            // fields is shown as "(field 1): field 2". DESEQ is called only when
                            // field 2 contains ECONNRESET.
                            btnFallBack.setEnabled(false);
                            btnSubmit.setEnabled(true);
                            if (messages.length >= 3) {
                                WebAPIAsync.showAlertDialog(ctx, "(" + messages[1] + "): " + messages[2], ctx.getResources().getString(R.string.act_warning));

                            } else {
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));
                            }
                            if (messages.length >= 3 && messages[2].toUpperCase().contains("ECONNRESET")) {
                                WebAPIAsync.DESEQ();
                            }
                        }

                    }

                    @Override
                    public void OnWebPostFail() {
                        // A transport failure leaves the local row saved with its placeholder id.
                        // Only the buttons are reset so the user can submit again.
                        dismiss();
                        btnFallBack.setEnabled(false);
                        btnSubmit.setEnabled(true);
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                    }

                    @Override
                    public void OnWebPostSent(String result) {

                    }

                    @Override
                    public void OnLoad(boolean status, String jResult) {
                    }

                    @Override
                    public void OnConfirm(boolean status, String jResult) {
                    }
                }).execute(url);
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
     * Uses the same token layout as post, with "RejectSales" as the operation name. The operation
     * token is only the encrypted APP_ID. On success the row named by the reply's second field is
     * passed to DB.UpdateSimApp with "3", and the screen enters the withdrawn state.
     */
    public void Reject() {
        StartWatingProgress(ctx.getResources().getString(R.string.act_sending_id));
        String seq = ctx.getResources().getString(R.string.smstext_parser);
        String msg = WebAPIAsync.USERPWD;
        msg += seq + String.valueOf(WebAPIAsync.SEQ());
        msg += seq + "RejectSales";

        //Device Token= DeviceID
        msg += seq + Crypto.getDeviceESN(ctx);

        try {
            JSONObject model = new JSONObject();
            model.put("UserID", WebAPIAsync.USERID);
            model.put("UserToken", Crypto.Encrypt(msg, WebAPIAsync.ENCKEY));
            model.put("OperationToken", Crypto.Encrypt(APP_ID, WebAPIAsync.ENCKEY));
            model.put("AppId", WebAPIAsync.COMPANYID);
            JSONObject body = new JSONObject();
            body.put("model", model);
            String[] url = new String[2];
            url[0] = "DoRequestOperation";
            url[1] = body.toString();
            try {
                new WebSet(ctx, new WebSetListener() {
                    @Override
                    public void OnWebPostResult(String Action, String result) {
                        dismiss();
                        String[] messages = result.split(ctx.getResources().getString(R.string.smstext_parser));
                        if (messages[0].toUpperCase().equals("OK") || messages[0].toUpperCase().equals("HOLD")) {
                            WebAPIAsync.USERBAL = messages[2].replace(",", "");
                            MainActivity.setUserbal();
                            BaseActivity.setUserbal();
                            txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                            btnFallBack.setEnabled(true);
                            try {
                                btnSubmit.setEnabled(true);
                                btnFallBack.setEnabled(false);
                                DB.UpdateSimApp(messages[1], "3");
                                // Status 3 makes setButtonLabel show the resubmit and delete
                                // labels, and makes the reset button ask before calling delApp.
                                AppStatus = 3;
                                setButtonLabel();
                                WebAPIAsync.showAlertDialog(ctx, "تم سحب الطلب", ctx.getResources().getString(R.string.act_succes));
                            } catch (Exception e) {
                                dismiss();
                                e.printStackTrace();
                            }
                        } else {
                            // On a refused withdrawal, the fall-back button stays on and submit
                            // stays off, so the withdrawal can be retried.
                            btnFallBack.setEnabled(true);
                            btnSubmit.setEnabled(false);
                            if (messages.length >= 3) {
                                WebAPIAsync.showAlertDialog(ctx, "(" + messages[1] + "): " + messages[2], ctx.getResources().getString(R.string.act_warning));
                                if (messages[2].toUpperCase().contains("ECONNRESET")) {
                                    WebAPIAsync.DESEQ();
                                }
                            } else {
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));
                            }
                        }

                    }

                    @Override
                    public void OnWebPostFail() {
                        // A transport failure leaves the same button state as a refusal, so the
                        // withdrawal can be tried again.
                        dismiss();
                        btnFallBack.setEnabled(true);
                        btnSubmit.setEnabled(false);
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                    }

                    @Override
                    public void OnWebPostSent(String result) {

                    }

                    @Override
                    public void OnLoad(boolean status, String jResult) {
                    }

                    @Override
                    public void OnConfirm(boolean status, String jResult) {
                    }
                }).execute(url);
            } catch (Exception e) {
                e.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }

        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }

    }

    /**
     * Converts the image URIs to base64 with DataHelper.getBase64FromImage. With all three set,
     * the order is URI1, URI2, URI3. Otherwise only URI1 and URI3 are sent, so the receiver can
     * tell the layout only by the count.
     */
    private String[] getImageArray() {
        String[] imgs = null;
        if (URI1 != null && URI2 != null && URI3 != null) {
            imgs = new String[3];
            imgs[0] = DataHelper.getBase64FromImage(URI1, ctx);
            imgs[1] = DataHelper.getBase64FromImage(URI2, ctx);
            imgs[2] = DataHelper.getBase64FromImage(URI3, ctx);
        } else {
            imgs = new String[2];
            imgs[0] = DataHelper.getBase64FromImage(URI1, ctx);
            imgs[1] = DataHelper.getBase64FromImage(URI3, ctx);
        }


        return imgs;

    }

}

/*
 * A sign-up screen that collects a user ID and a PIN entered twice, stores them locally, then
 * posts a sign-up request to the web service and handles the reply. The save button runs Save().
 * If READ_PHONE_STATE is missing, Save requests permissions and sets isSaving, and
 * permissionSuccess calls Save again. Save checks the PIN, replaces the local user record through
 * DBHelper and builds a separator-joined token, which postSignUp encrypts and sends through
 * WebAPIAsync with this activity as the WebListener. OnWebPostResult splits the reply with the
 * same separator and, on OK, activates the user, stores agent details, adds support contacts,
 * finishes and signs out.
 */
package com.fenrirel.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

import java.util.Locale;

public class RegisterActivity extends MPermissionsActivity implements WebListener {
    /**
     * Set to this activity in onCreate and used for resources, dialogs, toasts and starting other
     * activities.
     */
    Context ctx;
    public static Context LogInContext;
    EditText txtPinCode;
    EditText txtConfPin;
    EditText txtUserId;
    ProgressDialog progress;
    /**
     * Passed as its decimal string to SaveUserData; nothing in this class changes it from 0.
     */
    int selectedServiceIndex = 0;
    public static String ItemId = "";
    /**
     * Read once in onCreate to show or hide the cancel button, so it must be set before this
     * activity starts.
     */
    public static boolean isOtherAccount = false;
    private String[] ServiceList;


    /**
     * True between onStart and onStop, so other code can tell whether this screen is visible.
     */
    public static boolean isActive;
    @Override
    public void onStart() {
        super.onStart();
        isActive=true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive=false;
    }

    @Override
    public void OnWebPostSent(String pageName) {


    }

    /**
     * Marks that Save is waiting on a permission request, so the permission callbacks know whether
     * to resume or report the save.
     */
    private boolean isSaving = false;

    @Override
    public void permissionSuccess(int requestCode) {
        super.permissionSuccess(requestCode);
        if (isSaving)
            Save();
    }

    @Override
    public void permissionFail(int requestCode) {
        super.permissionFail(requestCode);
        if (isSaving)
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_signup_failed_alert), ctx.getResources().getString(R.string.act_fail));

    }


    /**
     * Uses request code 1; the outcome arrives in permissionSuccess or permissionFail. Save checks
     * only READ_PHONE_STATE before it proceeds.
     */
    private void InitPerm() {
        requestPermission(new String[]
                {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET
                        , Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,}
                , 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ctx = this;
        // Cleared so that the result of the start-up permission request does not trigger a save.
        isSaving = false;

        // ShowMissing is set true for the start-up request and set false again in Save.
        ShowMissing = true;
        InitPerm();
        new WebAPIAsync(this);
        txtPinCode = (EditText) findViewById(R.id.txt_pincode);
        txtConfPin = (EditText) findViewById(R.id.txt_confpin);
        txtUserId = (EditText) findViewById(R.id.txt_userid);
        txtUserId.setText("");
        txtPinCode.setText("");
        txtConfPin.setText("");
        //local font
        WebAPIAsync.setAppFont(ctx, (TextView) findViewById(R.id.lbl_infotitle), "a1.ttf", 22);
        WebAPIAsync.setAppFont(ctx, (TextView) txtUserId, "bj.ttf", 20);
        WebAPIAsync.setAppFont(ctx, (TextView) txtPinCode, "bj.ttf", 20);
        WebAPIAsync.setAppFont(ctx, (TextView) txtConfPin, "bj.ttf", 20);


        Button btnsignup = (Button) findViewById(R.id.btn_sign_up);
        btnsignup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestAccount();
            }
        });
        WebAPIAsync.setButtonFont(ctx, (Button) btnsignup, "a1.ttf", 20);


        // Shared static context that WebAPIAsync helpers use; Save sets it again right before
        // posting.
        WebAPIAsync.CONTEXT = ctx;


        Button btncancel = (Button) findViewById(R.id.btn_cancel);
        // The cancel button is shown only when isOtherAccount is true, and it simply closes this
        // screen.
        btncancel.setVisibility(isOtherAccount ? View.VISIBLE : View.INVISIBLE);
        btncancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebAPIAsync.setButtonFont(ctx, (Button) btncancel, "a1.ttf", 18);

        Button btnforgot = (Button) findViewById(R.id.btn_forget_pass);
        btnforgot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target activity reads its static TITLE, so it is set from the button's text
                // before the activity is started.
                ForgetPwdActivity.TITLE = ((Button) v).getText().toString();
                Intent intent = new Intent(ctx, ForgetPwdActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        });
        Button btncontact = (Button) findViewById(R.id.btn_for_contact);
        btncontact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactActivity.TITLE = ((Button) v).getText().toString();
                Intent intent = new Intent(ctx, ContactActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        });

        Button btnsign = (Button) findViewById(R.id.btn_subscriber);
        btnsign.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SubscribeActivity.TITLE = ((Button) v).getText().toString();
                Intent intent = new Intent(ctx, SubscribeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        });

        Button btnsave = (Button) findViewById(R.id.btn_save);
        btnsave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Save();
            }
        });
        WebAPIAsync.setButtonFont(ctx, (Button) btnsave, "a1.ttf", 20);
        // Picks the drawable name of the other language: app_language "ar" upper-cases to "AR" and
        // gives "en"; any other value gives "ar".
        String appLanguage = ctx.getResources().getString(R.string.app_language).toUpperCase();
        String imgLang;
        if (appLanguage.equals("AR"))
            imgLang = "en";
        else imgLang = "ar";
        int resId = ctx.getResources().getIdentifier(imgLang, "drawable", ctx.getPackageName());


        TextView txtOpenUrl = (TextView) findViewById(R.id.txt_openurl);
        txtOpenUrl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the URL from Crypto.getAppUrl in whatever app handles ACTION_VIEW, usually
                // a browser.
                String url = Crypto.getAppUrl();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });

        TextView txtSite = (TextView) findViewById(R.id.txt_site);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        WebAPIAsync.setFontSize(txtOpenUrl, 14);
        // The site label gets size 17 when the display is wider than 540 pixels and 14 otherwise;
        // for example, 720 gives 17 and 480 gives 14.
        WebAPIAsync.setFont(ctx, txtSite, "amine_mod.ttf", (width > 540 ? 17 : 14));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_login);
        TextView titleView = (TextView) toolbar.findViewById(R.id.txt_app_title);
        WebAPIAsync.setAppFont(ctx, (TextView) titleView, "ge_medium.ttf", 18);
        TextView appdesc = (TextView) toolbar.findViewById(R.id.txt_app_desc);
        WebAPIAsync.setAppFont(ctx, (TextView) appdesc, "generator_black.ttf", 17);
        txtUserId.requestFocus();
    }

    /**
     * Does nothing when no view has focus, because the keyboard is hidden through the focused
     * view's window token.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }


    @Override
    public void OnWebPostFail() {
        if (progress != null)
            progress.dismiss();
        Toast.makeText(ctx, ctx.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
    }

    @Override
    public void OnWebPostResult(String result, String resultvalue) {
        // The dialog is assumed to exist, because postSignUp creates it before it starts the
        // request.
        progress.dismiss();
        boolean accessConfirmed;
        String[] sections = resultvalue.split(ctx.getResources().getString(R.string.smstext_parser));
        String pageName = result.toUpperCase();
        String CurrentResultName = "SignUp2Response".toUpperCase();
        String msgerror = "Error";
        if (pageName.equals(CurrentResultName)) {
            if (sections[0].toUpperCase().equals("OK")) {
                DBHelper helper = new DBHelper(ctx);
                try {
                    // The trimmed user ID and the encrypted returned key are stored as the active
                    // user; a false result shows access denied instead of finishing.
                    accessConfirmed = helper.setActiveUser(txtUserId.getText().toString().trim(), Crypto.EncryptKey(sections[1]));
                    if (accessConfirmed) {
                        WebAPIAsync.AGENT_NAME = sections.length > 2 ? sections[2] : "";
                        WebAPIAsync.AGENT_PHONE = sections.length > 3 ? sections[3] : "";
                        WebAPIAsync.toSaveAgent(App.SP_CONTEXT);
                        if (WebAPIAsync.LogInContext != null)
                            WebAPIAsync.toSavePass(WebAPIAsync.LogInContext, "");

                        if (App.SP_CONTEXT != null)
                            WebAPIAsync.toSaveHidePass(App.SP_CONTEXT, txtUserId.getText().toString() + "#" + txtPinCode.getText().toString());

                        // doAddContacts only posts work to a main-thread handler, so the contacts
                        // are written after finish and SignOut have already been called.
                        doAddContacts();
                        finish();
                        WebAPIAsync.SignOut(ctx, false);
                    } else {
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_accessdenied_alert), ctx.getResources().getString(R.string.act_warning));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_error));
                }
            } else {
                // An error reply needs at least three sections, with the message in section 2. A
                // message containing "DENIED" in any case shows the localized access-denied alert;
                // any other reply shape shows the raw reply text.
                if (sections[0].toUpperCase().equals("ERROR") && sections.length > 2) {
                    msgerror = sections[2];
                    if (msgerror.toUpperCase().contains("DENIED"))
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_accessdenied_alert), ctx.getResources().getString(R.string.act_warning));
                    else WebAPIAsync.showAlertDialog(ctx, msgerror, ctx.getResources().getString(R.string.act_warning));
                } else {
                    WebAPIAsync.showAlertDialog(ctx, resultvalue, ctx.getResources().getString(R.string.act_fail));
                }
            }
        }

    }

    private void StartWatingProgress() {
        // The dialog theme comes from a string resource parsed as an int, so a non-numeric value
        // throws NumberFormatException here.
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }


    /**
     * Writes the language under "Language" in the private "CommonPrefs" file, and commit writes it
     * synchronously.
     */
    public void saveLocale(String lang) {
        String langPref = "Language";
        SharedPreferences prefs = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(langPref, lang);
        editor.commit();
    }

    /**
     * Yes saves the language, sets it as the default locale, updates the resource configuration,
     * restarts from SplashActivity and closes this screen; No leaves everything unchanged.
     */
    private void languageAlert(final String lang) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx, 4);
        alertDialog.setTitle(ctx.getResources().getString((R.string.Warning)));
        String message;
        if (lang.toUpperCase().equals("EN"))
            message = ctx.getResources().getString(R.string.en_language_alert);
        else
            message = ctx.getResources().getString(R.string.ar_language_alert);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(ctx.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Locale locale = new Locale(lang);
                saveLocale(lang);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());
                Intent intent = new Intent(ctx, SplashActivity.class);
                startActivity(intent);
                finish();
            }
        });
        alertDialog.setNegativeButton(ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * The order matters: the permission check comes first, then PIN encryption, then field checks,
     * then the local save, and only then the network post.
     */
    private void Save() {
        hideSoftKeyboard();
        isSaving = true;
        ShowMissing = false;
        // When READ_PHONE_STATE is missing, it requests all permissions again and returns with
        // isSaving still true, so permissionSuccess calls Save again.
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            InitPerm();
            return;
        }
        // Cleared before continuing, so later permission results do not run a save that has
        // already finished.
        isSaving = false;

        String ConfPin;
        String encrPassword;
        String password;


        password = txtPinCode.getText().toString();
        String userId = txtUserId.getText().toString();
        ConfPin = txtConfPin.getText().toString();
        try {
            encrPassword = Crypto.EncryptKey(password);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_error));
            return;
        }

        // An empty encrypted PIN counts as an incorrect PIN. Otherwise both fields must be filled
        // and equal: for example, "1234" with "1243" gives the password error, and an empty
        // confirmation gives the save error.
        if (encrPassword.equals("")) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_incorrectpin), ctx.getResources().getString(R.string.act_error));
        } else if (!password.equals("") && !ConfPin.equals("")) {
            if (password.equals(ConfPin)) {
                DBHelper helper = new DBHelper(ctx);
                // Existing user data is deleted before the new record is written; the encrypted
                // PIN is passed for two of its fields.
                helper.deleteUserData();
                boolean save = helper.SaveUserData(txtUserId.getText().toString().trim(), encrPassword, encrPassword,
                        "", "2018", "false", userId, String.valueOf(selectedServiceIndex));

                if (save) {
                    Toast.makeText(ctx, ctx.getResources().getString(R.string.act_savesuccess), Toast.LENGTH_LONG).show();
                    try {
                        WebAPIAsync.CONTEXT = ctx;
                        String cs = ctx.getResources().getString(R.string.smstext_parser);
                        // The token joins the PIN, the sequence value, the app version, the device
                        // ESN and App.UserId with separator S, as in pin S seq S version S esn S
                        // userId, which is the format the server reply is also parsed with.
                        String rowtoken = password + cs + WebAPIAsync.SEQ() + cs + WebAPIAsync.GetAppVersion() + cs + Crypto.getDeviceESN(ctx) + cs + App.UserId;
                        postSignUp(txtUserId.getText().toString(), rowtoken);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_error));
                    }
                } else {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_savefail), ctx.getResources().getString(R.string.act_error));
                }
            } else {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_passworderror), ctx.getResources().getString(R.string.act_error));

            }

        } else {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_saveerror), ctx.getResources().getString(R.string.act_error));
        }
    }

    /**
     * Shows the progress dialog, then sends the method name "SignUp2" with "UserID;" and
     * "UserToken;" name-value entries; the reply arrives in OnWebPostResult under SignUp2Response.
     */
    public void postSignUp(String userid, String data) {
        StartWatingProgress();
        final String webUrl = "SignUp2";
        String[] datas;
        datas = new String[3];
        datas[0] = webUrl;
        datas[1] = "UserID;" + userid;
        try {
            WebAPIAsync.ENCKEY=null;
            data = Crypto.Encrypt(data, "");
            datas[2] = "UserToken;" + data;
            WebAPIAsync wService = new WebAPIAsync(this);
            wService.PostMethod = datas[0];
            wService.execute(datas);
        } catch (Exception e) {
            e.printStackTrace();
            // On a local encryption or start-up failure, the dialog is closed here because no web
            // callback will arrive to dismiss it.
            progress.dismiss();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * The handler is created on the calling main thread, and the background thread only sends it
     * an empty message, so the contact lookups and writes run on the main thread. Exceptions
     * raised while setting this up are caught and ignored.
     */
    private void doAddContacts(){
        try {
            Handler mHandler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    String[] phones = new String[]{"770000000","05000000"};
                    String[] names = new String[]{"شركة المثال-الدعم الفني","شركة المثال الفرع الرئيسي",};
                    
                    // add each contact unless it is already stored in local or international form
                    for (int i =0;i<phones.length;i++)
                    {
                        // Drops the first four characters. For a number abcdefghi, the contact is
                        // written only if none of abcdefghi, efghi or the prefixed efghi is
                        // already stored.
                        String checkPhone = phones[i].substring(4);
                        if (!WebAPIAsync.isFoundPhone(ctx, phones[i])) {
                            if (WebAPIAsync.isFoundPhone(ctx, checkPhone))
                                continue;
                            if (WebAPIAsync.isFoundPhone(ctx, "+967" + checkPhone))
                                continue;
                            WebAPIAsync.WritePhoneContact(ctx, phones[i], names[i]);
                        }
                    }    
                }
            };
            Thread t = new Thread() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(0);

                }
            };
            t.start();

        }
        catch (Exception ex)
        {

        }
    }


    /**
     * The sign-up button opens the new-user screen instead of submitting anything from this
     * screen.
     */
    private void RequestAccount() {

        Intent intent = new Intent(ctx, EXT_NewUserActivity.class);
        ctx.startActivity(intent);
    }
}

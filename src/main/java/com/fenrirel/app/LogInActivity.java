/*
 * Runs the login screen: it fills the user id and encryption key from the local database, restores
 * a saved pin, and on login builds a token from the pin, a sequence value and the device ESN,
 * encrypts it and posts it through WebAPIAsync. Results come back through the WebListener
 * callbacks. There the reply text is split on a separator resource and, on success, copied into
 * static fields of WebAPIAsync, SyncApp and PasswordActivity. A successful login, an OFFLINE
 * result or the hide-notification callback can start a sync, whose listener opens MainActivity
 * once it completes. The shared progress field is replaced by each StartWatingProgress call and
 * dismissed by the callback that ends the request.
 */
package com.fenrirel.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.WebNotification;

import java.util.Locale;

public class LogInActivity extends AppCompatActivity implements WebListener {
  public static boolean isURLMessage;
  public static String URLMessage;
  /**
   * Pin kept after a successful login reply or an OFFLINE result; postHideMsg puts it at the head
   * of the hide token.
   */
  private String USERPWD;
  Context ctx;
  public static boolean hideLanguage;
  private Button btn_LogIn;
  private EditText txtPinCode;
  private EditText txtUserId;
  private CheckBox chkSavePwd;
  /**
   * Most recent request; the progress dialog's cancel button cancels whichever request this holds.
   */
  private WebAPIAsync postAsync;
  /**
   * Replaced by every StartWatingProgress call, so show and dismiss act on the newest dialog.
   */
  ProgressDialog progress;
  private NotificationUtils mNotificationUtils;

  /**
   * Created with the activity on the main thread, so handleMessage runs on the main looper even
   * though doCheckAndSync sends from a worker thread. It prepares an unshown sync dialog, then
   * starts SyncApp's check-and-sync.
   */
  private final Handler synvHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      StartWatingProgress(2);
      SyncApp app = new SyncApp(ctx);
      app.doCheckAndSync();
    }
  };

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reapplies the saved language so a configuration change does not leave the system locale in
    // place.
    loadLocale();

  }


  @Override
  public void finish() {
    super.finish();

  }

  @Override
  public void onStart() {
    super.onStart();
    txtPinCode.requestFocus();
    showSoftKeyboard(txtPinCode);
    // Runs each time the activity becomes visible, so the pin field and checkbox are reset from
    // the stored pin; chkSavePwd is already bound because onCreate finished first.
    toGetPass();
    loadLocale();

  }

  /**
   * Reads Language from the CommonPrefs file; a blank value keeps the current locale, otherwise a
   * value such as "ar" becomes the default locale and is pushed into ctx's resource configuration.
   */
  public void loadLocale() {
    SharedPreferences prefs = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
    String language = prefs.getString("Language", "");
    if (language.trim().equals("")) {
      // No saved language: keep the current locale
      return;
    }
    Locale locale = new Locale(language);
    Locale.setDefault(locale);
    Configuration config = new Configuration();
    config.locale = locale;
    ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    // ctx must be set before the static WebAPIAsync context and every listener below use it.
    ctx = this;
    WebAPIAsync.LogInContext = this.ctx;
    new WebAPIAsync(this);
    txtUserId = (EditText) findViewById(R.id.txt_userid);
    txtPinCode = (EditText) findViewById(R.id.txt_password);
    showSoftKeyboard(txtPinCode);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_login);
    TextView tabTitle = (TextView) toolbar.findViewById(R.id.txt_app_title);
    WebAPIAsync.setAppFont(this.ctx, tabTitle, "ge_medium.ttf", 18);
    TextView descTitle = (TextView) toolbar.findViewById(R.id.txt_app_desc);
    WebAPIAsync.setAppFont(this.ctx, descTitle, "generator_black.ttf", 17);
    WebAPIAsync.setAppFont(this.ctx, txtUserId, "bj.ttf", 20);
    WebAPIAsync.setAppFont(this.ctx, txtPinCode, "bj.ttf", 20);
    TextView lblinfo = (TextView) findViewById(R.id.lbl_infotitle);
    WebAPIAsync.setAppFont(this.ctx, lblinfo, "a1.ttf", 22);

    DBHelper dbhelper = new DBHelper(this.ctx);
    // GetUserData may return null when no user is stored; index 0 is shown as the user id and
    // index 3 becomes the encryption key shared by WebAPIAsync and WebNotification.
    final String[] userInfo = dbhelper.GetUserData("");
    if (userInfo != null) {
      txtUserId.setText(userInfo[0]);
      WebAPIAsync.ENCKEY = userInfo[3];
      WebNotification.ENCKEY = userInfo[3];
    } else {
      txtUserId.setText("");
    }

    final Button btnRegister = (Button) findViewById(R.id.btn_register);
    btnRegister.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        RegisterActivity.isOtherAccount = true;
        RegisterActivity.LogInContext = ctx;
        Intent nextScreen = new Intent(ctx, com.fenrirel.app.RegisterActivity.class);
        nextScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(nextScreen);
      }
    });
    WebAPIAsync.setButtonFont(this.ctx, btnRegister, "a1.ttf", 18);


    Button forgetPass = (Button) findViewById(R.id.btn_forget_pass);
    forgetPass.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The tapped button's label becomes the next screen's title; ContactActivity and
        // SubscribeActivity get theirs the same way.
        ForgetPwdActivity.TITLE = ((Button) v).getText().toString();
        Intent nextScreen = new Intent(ctx, com.fenrirel.app.ForgetPwdActivity.class);
        nextScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(nextScreen);
      }
    });
    Button contactus = (Button) findViewById(R.id.btn_for_contact);
    contactus.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        ContactActivity.TITLE = ((Button) v).getText().toString();
        Intent I = new Intent(LogInActivity.this.ctx, ContactActivity.class);
        I.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(I);

      }
    });
    Button subscription = (Button) findViewById(R.id.btn_subscriber);
    subscription.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        SubscribeActivity.TITLE = ((Button) v).getText().toString();
        Intent nextScreen = new Intent(ctx, com.fenrirel.app.SubscribeActivity.class);
        nextScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(nextScreen);
      }
    });
    btn_LogIn = (Button) findViewById(R.id.btn_login);
    btn_LogIn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // Disabled so repeated taps cannot post twice; the empty-pin check, the offline branch of
        // postLogIn and the result callbacks re-enable it.
        btn_LogIn.setEnabled(false);
        if (txtPinCode.getText().toString().trim().equals("")) {
          WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_incorrectlogin), ctx.getResources().getString(R.string.act_warning));
          btn_LogIn.setEnabled(true);
          return;
        }

        // The stored pin follows the checkbox: checked saves the typed pin, unchecked overwrites
        // it with an empty string.
        if (chkSavePwd.isChecked()) {
          toSavePass(txtPinCode.getText().toString());
        } else {
          toSavePass("");
        }
        WebAPIAsync.CONTEXT = ctx;
        // Sequence is reset before login; a successful reply sets it again from the server's field
        // 1.
        WebAPIAsync.USERSEQ = 0;
        WebAPIAsync.USERID = txtUserId.getText().toString();
        if (userInfo != null) {
          WebAPIAsync.ENCKEY = userInfo[3];
        }

        String DevList = "";
        final String txtSeperator = ctx.getResources().getString(R.string.smstext_parser);
        // Token fields in order: pin, WebAPIAsync.SEQ(), the literal LogIn2 and the device ESN,
        // joined by the separator resource.
        String LoginToken = txtPinCode.getText().toString() + txtSeperator + WebAPIAsync.SEQ() + txtSeperator + "LogIn2" + txtSeperator + Crypto.getDeviceESN(ctx);
        // Operation data: the literal 1, the app version and App.UserId, joined the same way.
        DevList = "1" + txtSeperator + WebAPIAsync.GetAppVersion() + txtSeperator + App.UserId;
        // The typed user id is the first argument; postLogIn sends it under UserID.
        postLogIn(txtUserId.getText().toString(), LoginToken, DevList);
      }
    });
    WebAPIAsync.setButtonFont(this.ctx, btn_LogIn, "a1.ttf", 21);

    chkSavePwd = (CheckBox) findViewById(R.id.chk_save_pwd);
    chkSavePwd.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        ((CheckBox) v).isChecked();
      }
    });

    TextView openurl = (TextView) findViewById(R.id.txt_openurl);
    openurl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Crypto.getAppUrl()));
        startActivity(i);
      }
    });
    String newImgLan;
    if (ctx.getResources().getString(R.string.app_language).toUpperCase().equals("AR")) {
      newImgLan = "en";
    } else {
      newImgLan = "ar";
    }

    ctx.getResources().getIdentifier(newImgLan, "drawable", ctx.getPackageName());
    hideLanguage = true;

    NotificationActivity.HideSelected(new Notificationistener() {
      @Override
      public void HideSelected(String hideIDs) {
        // The callback gets a comma list of ids; doubled commas are collapsed and the final
        // character dropped before posting. Example: "3,,7," becomes "3,7," then "3,7". A
        // one-character list such as "7" yields an empty id string and is not posted. A sync
        // follows in every case.
        if (!hideIDs.trim().equals("")) {
          String updatedIDs = hideIDs.replace(",,", ",");
          String postIDs = updatedIDs.substring(0, updatedIDs.length() - 1);
          if (hideIDs.length() > 1) {
            postHideMsg(WebAPIAsync.USERID, postIDs);
          }
        }
        Sync();
      }
    });
    TextView Site = (TextView) findViewById(R.id.txt_site);
    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    int width = size.x;
    WebAPIAsync.setFontSize(openurl, 14);
    // Screens at most 540 pixels wide get size 14 for the site label, wider ones 17.
    if (width <= 540) {
      WebAPIAsync.setFont(this.ctx, Site, "amine_mod.ttf", 14);
    } else {
      WebAPIAsync.setFont(this.ctx, Site, "amine_mod.ttf", 17);
    }
    TextView txtVersionNo = (TextView) findViewById(R.id.txt_version);
    txtVersionNo.setText(ctx.getResources().getString(R.string.act_version_lable) + " " + WebAPIAsync.GetAppVersion());
    txtPinCode.requestFocus();

  }

  public void saveLocale(String lang) {
    SharedPreferences preferences = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("Language", lang);
    // commit writes synchronously, so the value is stored before languageAlert ends the process.
    editor.commit();
  }

  public void showSoftKeyboard(View view) {
    InputMethodManager imm = (InputMethodManager)
            getSystemService(Context.INPUT_METHOD_SERVICE);
    // Focus is requested first because showSoftInput targets the focused view.
    view.requestFocus();
    imm.showSoftInput(view, 0);
  }

  /**
   * Asks before switching language; the message resource depends on whether the target is EN. The
   * dialog cannot be cancelled, so only Yes or No closes it.
   */
  private void languageAlert(final String language) {
    AlertDialog.Builder b = new AlertDialog.Builder(ctx, 4);
    b.setTitle(ctx.getResources().getString(R.string.Warning));
    if (language.toUpperCase().equals("EN")) {
      b.setMessage(ctx.getResources().getString(R.string.en_language_alert));
    } else {
      b.setMessage(ctx.getResources().getString(R.string.ar_language_alert));
    }

    b.setPositiveButton(ctx.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        final Locale myLocale = new Locale(language);
        saveLocale(language);
        Locale.setDefault(myLocale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        // After the language is saved, made default and applied to the base context,
        // SplashActivity is started and the process is ended with exit status 0.
        Intent refreshIntent = new Intent(ctx, SplashActivity.class);
        startActivity(refreshIntent);
        System.exit(0);

      }
    });
    b.setNegativeButton(ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

      }
    });
    b.create();
    b.setCancelable(false);
    b.show();
  }


  /**
   * Starts the requester's activity class with CLEAR_TOP and an EXIT extra; any failure is
   * ignored.
   */
  private void closeActivity(Object requester) {
    try {
      Intent i = new Intent(getApplicationContext(), requester.getClass());
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //Clear activities above the target in the stack
      i.putExtra("EXIT", true); //Tell the target activity to exit
      startActivity(i);
    } catch (Exception ignored) {
    }
  }

  public void postHideMsg(String pUserID, String pHideMsgIds) {
    String txtSeperator = ctx.getResources().getString(R.string.smstext_parser);
    String msgToken;
    // Token fields: the stored pin, WebAPIAsync.SEQ(), the id list and the device ESN. USERPWD is
    // set only by a successful login reply or Offline.
    msgToken = LogInActivity.this.USERPWD + txtSeperator + WebAPIAsync.SEQ() + txtSeperator + pHideMsgIds + txtSeperator + Crypto.getDeviceESN(ctx);
    // This dialog is dismissed in OnWebPostFail or OnWebPostResult.
    StartWatingProgress();
    String[] arrParams = new String[3];
    // Request array: operation name first, then name;value pairs.
    arrParams[0] = "HideNotification";
    arrParams[1] = "UserID;" + pUserID;
    try {
      arrParams[2] = "UserToken;" + Crypto.Encrypt(msgToken, WebAPIAsync.ENCKEY);
      postAsync = new WebAPIAsync(this);
      postAsync.execute(arrParams);
    } catch (Exception ex) {
      ex.printStackTrace();
      WebAPIAsync.showAlertDialog(this.ctx, ex.getMessage(), this.ctx.getResources().getString(R.string.act_warning));
    }
  }

  public void postLogIn(String postURL, String postData, String logIn) {
    // Posts only when connected; otherwise the button is re-enabled and a network alert shown.
    if (WebAPIAsync.isConnected(this.ctx)) {
      StartWatingProgress();
      String[] arrParams = new String[4];
      // The service name comes from App.iService; OnWebPostResult recognises its reply as that
      // name plus Response.
      arrParams[0] = App.iService;
      arrParams[1] = "UserID;" + postURL;
      postData = postData.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
      try {
        // Both tokens are encrypted with the key loaded from the user record; an exception here is
        // shown as a warning alert.
        arrParams[2] = "UserToken;" + Crypto.Encrypt(postData, WebAPIAsync.ENCKEY);
        arrParams[3] = "OperationToken;" + Crypto.Encrypt(logIn, WebAPIAsync.ENCKEY);
        postAsync = new WebAPIAsync(this);
        postAsync.execute(arrParams);
      } catch (Exception ex) {
        ex.printStackTrace();
        WebAPIAsync.showAlertDialog(this.ctx, ex.getMessage(), this.ctx.getResources().getString(R.string.act_warning));
      }
    } else {
      btn_LogIn.setEnabled(true);
      WebAPIAsync.showAlertDialog(this.ctx, ctx.getResources().getString(R.string.act_network_disconn_alert), ctx.getResources().getString(R.string.act_error));
    }
  }

  /**
   * Fills the session fields from the typed id and pin, with fixed balance and permission values
   * and empty type and name; called when a result arrives with method OFFLINE.
   */
  private void Offline() {
    WebAPIAsync.USERBAL = "20";
    WebAPIAsync.USERPERM = "11111111111111";
    WebAPIAsync.USERID = txtUserId.getText().toString();
    WebAPIAsync.USERPWD = txtPinCode.getText().toString();
    WebAPIAsync.USERPWD = txtPinCode.getText().toString();
    WebAPIAsync.USERID = txtUserId.getText().toString();
    USERPWD = txtPinCode.getText().toString();
    WebAPIAsync.USERTYPE = "";
    WebAPIAsync.USER_NAME = "";
  }

  @Override
  public void onBackPressed() {
    try {
      // The instance is built only to supply its class to closeActivity.
      MainActivity ref = new MainActivity();
      closeActivity(ref);
    } catch (Exception ex) {
    }
    finish();
  }

  @Override
  public void OnWebPostSent(String status) {
  }

  @Override
  public void OnWebPostFail() {
    // progress must already exist; each request path creates it before posting.
    progress.dismiss();
    Toast.makeText(ctx, ctx.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
    btn_LogIn.setEnabled(true);
  }

  @Override
  public void OnWebPostResult(String method, String msg) {
    progress.dismiss();

    btn_LogIn.setEnabled(true);
    String txtSeperator = ctx.getResources().getString(R.string.smstext_parser);
    // Reply fields split on the separator resource; String.split treats that text as a regular
    // expression.
    String[] msgInfo = msg.split(txtSeperator);
    String strSender;
    String IDRs = (App.iService + "Response").toUpperCase();
    String HideRs = ("HideNotificationResponse").toUpperCase();
    // Field 0 is the status, compared case-insensitively with OK.
    if (msgInfo[0].toUpperCase().equals("OK")) {
      // Login reply fields: 1 sequence, 2 balance, 3 password flag, 4 user type, 5 user name, 7
      // notifications. Fields 1 and 2 are read without a length check, and field 1 must parse as a
      // long.
      if (method.toUpperCase().equals(IDRs)) {
        strSender = msgInfo[2];
        WebAPIAsync.USERBAL = strSender;
        WebAPIAsync.USERPERM = "11111111111111";
        // Stored one below the server value; a reply sequence of 42 leaves USERSEQ at 41.
        WebAPIAsync.USERSEQ = Long.parseLong(msgInfo[1]) - 1;
        WebAPIAsync.USERID = txtUserId.getText().toString();
        WebAPIAsync.USERPWD = txtPinCode.getText().toString();
        SyncApp.USERID = txtUserId.getText().toString();
        SyncApp.USERPWD = txtPinCode.getText().toString();
        USERPWD = txtPinCode.getText().toString();
        WebAPIAsync.USERTYPE = msgInfo.length > 4 ? msgInfo[4] : "";
        WebAPIAsync.USER_NAME = msgInfo.length > 5 ? msgInfo[5] : "";

        // A flag of 1 in field 3 opens PasswordActivity with the current pin, key and id;
        // otherwise notifications in field 7 open NotificationActivity, and without them a sync
        // starts.
        if (msgInfo.length > 3) {
          if (msgInfo[3].equals("1")) {
            PasswordActivity.OLDPWD = USERPWD;
            PasswordActivity.ENCKEY = WebAPIAsync.ENCKEY;
            PasswordActivity.USERID = WebAPIAsync.USERID;
            Intent nextScreen = new Intent(ctx, PasswordActivity.class);
            nextScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(nextScreen);
          } else {
            // Needs more than 7 fields: exactly 7 means indexes 0 to 6, so field 7 is absent.
            if (msgInfo.length > 7) {
              NotificationActivity.MESSAGES = WebAPIAsync.NotificationParser(msgInfo[7]);
              new DBHelper(ctx).InsertNotification(NotificationActivity.MESSAGES);
              Intent nextScreen = new Intent(ctx, NotificationActivity.class);
              nextScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              ctx.startActivity(nextScreen);
            } else {
              Sync();
            }
          }
        } else {
          Sync();
        }
        txtPinCode.setText("");
      } else {
        if (method.toUpperCase().equals(HideRs)) {
          // hide notification responses need no alert
        } else {
          if (msgInfo[0].toUpperCase().equals("ERROR")) {
            WebAPIAsync.showAlertDialog(this.ctx, msgInfo[2], this.ctx.getResources().getString(R.string.act_error));
          } else {
            try {
              // The catch swallows the index error when a reply has fewer than three fields.
              WebAPIAsync.showAlertDialog(this.ctx, msgInfo[2], this.ctx.getResources().getString(R.string.act_warning));
            } catch (Exception ex) {
            }
          }
        }
      }
      // Field 1 values 0x001 and 0x002 keep the typed pin; any other value, including a login
      // sequence, clears it.
      if (msgInfo.length >= 2) {
        if (!msgInfo[1].equals("0x001")) {
          if (!msgInfo[1].equals("0x002")) {
            txtPinCode.setText("");
          }
        }
      }
    } else {
      if (!method.toUpperCase().equals(HideRs)) {
        // An OFFLINE method fills the session from the typed credentials and syncs.
        if (method.equals("OFFLINE")) {
          Offline();
          Sync();
        } else {
          // Only ERROR replies with at least three fields raise an alert; other non-OK replies
          // show nothing.
          if (msgInfo[0].toUpperCase().equals("ERROR") && msgInfo.length > 2) {
            // Any message containing DENIED gets the fixed access-denied text and, for a login
            // reply, the saved pin is erased.
            if (msgInfo[2].toUpperCase().contains("DENIED")) { //Access Denied
              WebAPIAsync.showAlertDialog(this.ctx, ctx.getResources().getString(R.string.act_accessdenied_alert), this.ctx.getResources().getString(R.string.act_warning));
              clearPwd(method);
              txtPinCode.setText("");
            } else {
              WebAPIAsync.showAlertDialog(this.ctx, msgInfo[2], this.ctx.getResources().getString(R.string.act_warning));
            }
          }

        }
      }
    }
  }

  private void StartMain() {

    Intent i = new Intent(ctx, MainActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ctx.startActivity(i);

  }

  /**
   * Acts only for the login reply method: unchecks the save box and wipes the stored pin.
   */
  private void clearPwd(String msg) {
    String loginFailed = (App.iService + "Response").toUpperCase();
    if (msg.toUpperCase().equals(loginFailed)) {
      chkSavePwd.setChecked(false);
      WebAPIAsync.toSavePass(ctx, "");
    }
  }

  private void StartWatingProgress() {

    // The dialog theme comes from a string resource that must hold an integer.
    progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
    progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
    progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
    progress.setCancelable(false);
    // Cancel closes the dialog, re-enables login and cancels the request held in postAsync.
    progress.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getResources().getString(R.string.lyt_cancel), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        btn_LogIn.setEnabled(true);
        postAsync.cancel(true);
      }
    });

    progress.show();

  }


  /**
   * Type 1 shows a sending dialog at once; any other type only prepares a sync dialog, which the
   * sync listener shows when SyncStarted fires.
   */
  private void StartWatingProgress(int iType) {

    progress = new ProgressDialog(ctx);

    progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
    progress.setCancelable(false);
    if (iType == 1) {
      progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
      progress.show();
    } else {
      progress.setTitle(ctx.getResources().getString(R.string.act_synch_id));
    }

  }


  public void toSavePass(String Pin) {
    WebAPIAsync.toSavePass(ctx, Pin);
  }

  /**
   * Stores user id and pin joined by #, such as "u1#1234", through App.SP_CONTEXT rather than ctx.
   */
  public void toSaveHideInfo() {
    String HideInfo;
    HideInfo = txtUserId.getText().toString() + "#" + txtPinCode.getText().toString();
    WebAPIAsync.toSaveHidePass(App.SP_CONTEXT, HideInfo);
  }

  public void toGetPass() {
    String Pin = WebAPIAsync.toGetPass(ctx);
    if (!Pin.trim().equals("")) {
      chkSavePwd.setChecked(true);
      txtPinCode.setText(Pin);
    } else {
      chkSavePwd.setChecked(false);
      txtPinCode.setText("");
    }

  }

  /**
   * The listener is registered with SyncApp before doCheckAndSync triggers the sync. An incomplete
   * sync keeps the user here with login re-enabled; on completion, or if anything in the callback
   * throws, MainActivity starts.
   */
  private void Sync() {

    SyncApp.SyncFinished(new SyncListener() {
      public void SyncStarted() {
        progress.show();
      }

      public void SyncFinished(boolean completed) {
        try {
          progress.dismiss();
          if (!completed) {
            btn_LogIn.setEnabled(true);
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_network_disconn_alert), ctx.getResources().getString(R.string.act_error));
            return;
          }
          StartMain();
        } catch (Exception ex) {
          StartMain();
        }

      }

    });
    doCheckAndSync();

  }

  private void doCheckAndSync() {
    // The worker thread only sends an empty message; the sync itself starts on the main thread in
    // synvHandler.
    new Thread() {
      public void run() {
        LogInActivity.this.synvHandler.sendEmptyMessage(0);
      }
    }.start();
  }


}

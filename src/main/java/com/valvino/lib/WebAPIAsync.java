/*
 * Runs one SOAP request per task on a background thread and hands the reply to the WebListener it
 * was built with, along with static helpers and session state shared across the app.
 * doInBackground sends the method name in params[0] and "name;value" pairs from the other params,
 * then returns "<responseName>¶<payload>". onPostExecute splits that string, decrypts payloads
 * that are not errors with ENCKEY, acts on error codes 6 and 7 through SignOut, and passes the
 * result on. CONTEXT must be set before a task runs, because the connectivity check, resource
 * strings and alerts all read it. The other static members handle alert dialogs, fonts, locale and
 * credential preferences, the USERSEQ counter, connectivity checks and the device contacts.
 */
package com.valvino.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Background SOAP call whose result is handed to its own WebListener; most other members
 * are shared static helpers and session state.
 */
public class WebAPIAsync extends AsyncTask<String, Integer, String> {

    public  static  String  COMMERCIAL_NAME;
    public  static  String  AGENT_NAME;
    public  static  String  AGENT_PHONE;
    /**
     * URL_BACK1, URL_BACK2 and URL_ORG form the ring that doInBackground moves SOAP_URL around
     * after a failed call: BACK1 to BACK2 to ORG to BACK1.
     */
    public  static  String  URL_BACK1 = "";
    public  static  String  URL_BACK2 = "";
    public  static  String  URL_ORG = "";
    /**
     * Static, so every task and activity reads and writes the same values; an assignment in one
     * place is seen everywhere.
     */
    public  static  String  USERS[][] = null;
    /**
     * May hold the placeholders "########" and "****", which the constructor replaces with the
     * host and port.
     */
    public static String SOAP_URL = "";
    public static String COMPANYID = "1";
    String SOAP_IP = "89";
    String SOAP_PORT = "";
    String NAMESPACE = "http://tempuri.org/";
    public static String USERID;
    public static String USERTYPE;
    public static String USERLANG;
    public static String USERBAL;
    public static String USERPWD;
    /**
     * Counter advanced by SEQ() and stepped back by DESEQ(); it is static and shared by all tasks.
     */
    public static long USERSEQ = 0;
    /**
     * One character per permission, read by isPermitted with a 1-based index; '0' denies.
     */
    public static String USERPERM = "0000000001";
    public static String USER_NAME;
    /**
     * CONTEXT is read by doInBackground and onPostExecute for connectivity, strings and dialogs;
     * LogInContext is the Activity whose preferences SignOut clears the saved password from.
     */
    public static Context CONTEXT;
    public static Context LogInContext;
    /**
     * Key for Crypto.Encrypt/Decrypt of response payloads in doInBackground and onPostExecute.
     */
    public static String ENCKEY = null;
    /**
     * Method name of the current request; doInBackground sets it from params[0] and uses it to
     * build error replies.
     */
    public String PostMethod = null;
    /**
     * Per task, so requests running at the same time each report to the listener they were made
     * with.
     */
    private WebListener iWebListener;
    private boolean result;

    public WebAPIAsync(WebListener iWebL) {
        SOAP_IP = String.valueOf(203) + "." + String.valueOf(0) + "." + String.valueOf(113) + "." + SOAP_IP;
        SOAP_PORT = String.valueOf(8088);
        // Swaps the placeholders in the shared SOAP_URL; once they are gone, later instances find
        // nothing to replace and the URL stays as it is.
        SOAP_URL = SOAP_URL.replace("########", SOAP_IP);
        SOAP_URL = SOAP_URL.replace("****", SOAP_PORT);
        iWebListener = iWebL;
    }

    /**
     * OnWebPostResult, OnWebPostSent and OnWebPostFail each replace the task's listener, so
     * whichever runs last decides which listener receives every callback.
     */
    public void OnWebPostResult(WebListener webListener) {
        iWebListener = webListener;
    }

    public void OnWebPostSent(WebListener webListener) {
        iWebListener = webListener;
    }

    public void OnWebPostFail(WebListener webListener) {
        iWebListener = webListener;
    }

    /**
     * This method does the background process to send data to the web service.
     *
     * @param params method name with parameters
     * @return return the result from the web service
     */
    @Override
    protected String doInBackground(String... params) {
        // params[0] is the SOAP method name; each later entry is "name;value". An entry without
        // ';' is skipped, and "a;b;c" adds only a=b.
        PostMethod = params[0];
        // Reads the static CONTEXT, so it must be set before execute() or this call throws.
        if (isConnected(CONTEXT)) {
            SoapObject Request = new SoapObject(NAMESPACE, params[0]);
            //Parameters
            for (int i = 1; i < params.length; i++) {
                String[] paramsSeq = params[i].split(";");
                if (paramsSeq.length > 1) {
                    Request.addProperty(paramsSeq[0], paramsSeq[1]);
                }

            }
            // Sent as an ordinary request property, next to the caller's parameters.
            Request.addProperty("Content-Type", "text/xml; charset=utf-8");
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.xsd = "http://www.w3.org/2001/XMLSchema";
            soapEnvelope.enc = "http://schemas.xmlsoap.org/soap/encoding/";
            // SOAP 1.1 envelope in .NET mode with implicit types, so properties go out as plain
            // values under the tempuri namespace.
            soapEnvelope.implicitTypes = true;
            soapEnvelope.dotNet = true;
            soapEnvelope.bodyOut = Request;
            // The constructor timeout is 200000 ms; setReadTimeout then sets 90000 ms for reading
            // the reply.
            HttpTransportSE httpTransport = new HttpTransportSE(SOAP_URL, 200000);
            SoapPrimitive Response;
            String responseString = "";
            try {
                httpTransport.setReadTimeout(90000);
                httpTransport.call(NAMESPACE + "IService/" + params[0], soapEnvelope);
                // The cast assumes a primitive reply; any other type throws and is handled as a
                // failure in the catch below.
                Response = (SoapPrimitive) soapEnvelope.getResponse();

            } catch (Exception e) {
                try {
                    // Rotate to the next server address for the following request
                    if (SOAP_URL.toUpperCase().equals(URL_BACK1.toUpperCase())) {
                        SOAP_URL = URL_BACK2;
                    } else if (SOAP_URL.toUpperCase().equals(URL_BACK2.toUpperCase())) {
                        SOAP_URL = URL_ORG;
                    } else if (SOAP_URL.toUpperCase().equals(URL_ORG.toUpperCase())) {
                        SOAP_URL = URL_BACK1;
                    }
                    // Error replies follow the success shape,
                    // "<method>Response¶Error#<code>#<message>", so onPostExecute can split both
                    // the same way.
                    return PostMethod + "Response" + "¶" + "Error#0x001#" + e.getMessage();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return PostMethod + "Response" + "¶" + "Error#0x001#" + e1.getMessage();
                }
            }
            if (Response != null) {
                // On success the first part is the name of the response body element from the
                // server, not the method name passed in.
                responseString = ((SoapObject) soapEnvelope.bodyIn).getName() + "¶" + Response.toString();
            }

            if (Response == null) {
                responseString = PostMethod + "Response" + "¶" + "Error#0x002#" + "Unkown Error";
                try {
                    // Tries to encrypt the error text like a normal payload; if encryption throws,
                    // the plain error built just above is returned.
                    responseString = PostMethod + "Response" + "¶" + Crypto.Encrypt("Error#0x002#" + "Unkown Error", ENCKEY);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return responseString;
        } else {
            // The request never leaves the device, so the counter is stepped back; the reply title
            // comes from the escaped literal and the message from a string resource.
            DESEQ();
            return PostMethod + "Response" + "¶" + "Error#\u062a\u0646\u0628\u064a\u0647#" + CONTEXT.getResources().getString(R.string.act_network_disconn_alert);
        }
    }

    public static String PING_CMD = "/system/bin/ping";
    public static String PING_HOST = "8.8.8.8";

    /*
        Tests internet access by pinging a public host
     */
    public static boolean isConnected(Context context, boolean value) {
        // Runs one ping and waits for it, so this blocks the calling thread until the ping process
        // exits. Exit code 0 counts as connected; an IOException or an interrupt leaves the result
        // false.
        Boolean internetConnected = false;

        Runtime runtime = Runtime.getRuntime();
        try
        {
            Process ipProcess = runtime.exec(PING_CMD + " -c 1 " + PING_HOST);
            int     exitValue = ipProcess.waitFor();
            internetConnected = (exitValue==0);
        }
        catch (IOException e)          { e.printStackTrace(); }
        catch (InterruptedException e) { e.printStackTrace(); }

        // The alert shows only when the caller passes true and the ping failed.
        if (internetConnected == false && value) {
            showAlertDialog(context, context.getResources().getString(R.string.act_network_disconn_alert), context.getResources().getString(R.string.act_warning));
        }

        return internetConnected;
    }

    /**
     * After cancel(), AsyncTask calls this in place of onPostExecute, so the listener gets a
     * failure callback and no result.
     */
    @Override
    protected void onCancelled(String s) {
        super.onCancelled(s);
        iWebListener.OnWebPostFail();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // The field separator inside the payload comes from a string resource, not from a
            // literal.
            String seperate = CONTEXT.getResources().getString(R.string.smstext_parser);
            String[] results = result.split("¶");
            try {
                // A payload whose first field is "ERROR" (any case) is already plain text;
                // anything else is decrypted with ENCKEY. If decryption throws, the raw text is
                // kept and parsed as it is.
                if (!results[1].split(seperate)[0].toUpperCase().equals("ERROR")) {
                    results[1] = Crypto.Decrypt(results[1], ENCKEY);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String[] resp = results[1].split(seperate);
            if (resp[0].toUpperCase().equals("ERROR")) {
                // Codes 6 and 7 go to SignOut, which ends the process, so the listener call below
                // never runs for them. Code 7 also deletes stored login data, while 6 only
                // restarts the app.
                switch (resp[1]) {
                    case "6":
                        SignOut(CONTEXT, false);
                        break;
                    case "7":
                        SignOut(CONTEXT, true);
                        break;
                    default:
                        // Other codes show the generic alert only when the reply has fewer than
                        // three fields, meaning there is no message text for the listener to show.
                        if (resp.length < 3) {
                            showAlertDialog(CONTEXT, CONTEXT.getResources().getString(R.string.act_unknown_error), CONTEXT.getResources().getString(R.string.act_error));
                        }
                }
                // Error and success replies go to the listener the same way; a fixed numeric code
                // in the payload is replaced with a readable English message.
                iWebListener.OnWebPostResult(results[0], results[1].replace("405914012", "The account balance is insufficient."));
            } else {
                iWebListener.OnWebPostResult(results[0], results[1].replace("405914012", "The account balance is insufficient."));
            }
        } catch (Exception e) {
            // Any failure while parsing, such as a reply with no '¶' or a null CONTEXT, shows the
            // generic error, and the listener gets no callback.
            showAlertDialog(CONTEXT, CONTEXT.getResources().getString(R.string.act_unknown_error), CONTEXT.getResources().getString(R.string.act_error));
        }
    }

    /**
     * With logout true, it clears the saved password and deletes user rows first. If that deletion
     * fails, the process exits with status 1 right after the alert is requested. In all other
     * cases it relaunches the launcher activity as a fresh task and exits with status 0.
     */
    public static void SignOut(Context context, boolean logout) {
        if (logout) {
            DBHelper db = new DBHelper(CONTEXT);
            // Needs LogInContext to be an Activity, because toSavePass casts it; an empty string
            // stores an empty password.
            toSavePass(LogInContext, "");
            if (!db.deleteUserData()) {
                showAlertDialog(CONTEXT, CONTEXT.getResources().getString(R.string.act_unknown_error) + " 0x1." + "user", CONTEXT.getResources().getString(R.string.act_error));
                System.exit(1);
            }
        }
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent mRestartIntent = Intent.makeRestartActivityTask(mStartActivity.getComponent());
        context.startActivity(mRestartIntent);
        System.exit(0);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so PostMethod here is whatever was assigned
        // before execute(); doInBackground sets it from params[0] only afterwards.
        iWebListener.OnWebPostSent(PostMethod);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    public static boolean isPermitted(Context context, int permitID) {

        // ID 9 is always allowed, whatever USERPERM holds.
        if (permitID == 9) return true;

        // The ID is 1-based: with the default "0000000001", ID 10 reads the last character '1' and
        // is allowed, while ID 3 reads '0', shows the permission alert and returns false. IDs past
        // the string length return false with no alert, and IDs below 1 make charAt throw.
        if (permitID <= USERPERM.length()) {
            if (USERPERM.charAt(permitID - 1) == '0') {
                showAlertDialog(context, context.getResources().getString(R.string.act_permission_alert), context.getResources().getString(R.string.act_warning));
                return false;
            }
            return true;
        }
        return false;
    }

    public static void showAlertDialog(Context context, String message, String title, int unknown) {
        // The context must be an Activity, because of the cast. This variant uses the dialog-alert
        // theme; the three-argument variant uses a translucent full-screen theme and builds the
        // same layout.
        final Dialog dialog = new Dialog((Activity) context, R.style.Theme_AppCompat_DayNight_Dialog_Alert);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back and outside taps do nothing; only the OK button dismisses it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_basic);
        TextView txtMessage = (TextView) dialog.findViewById(R.id.txt_message);
        txtMessage.setText(message);
        TextView txtTitle = (TextView) dialog.findViewById(R.id.txt_title);
        txtTitle.setText(title);
        setAppFont(context, txtMessage, "generator_black.ttf", 20);
        setAppFont(context, txtTitle, "amine_mod.ttf", 22);

        dialog.getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
        Button dialogButton = (Button) dialog.findViewById(R.id.btn_ok);
        setButtonFont(context, dialogButton, "a1.ttf", 18);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static void showAlertDialog(Context context, String message, String title) {
        // Same layout, fonts and animation as the four-argument version, but with a translucent
        // full-screen theme.
        final Dialog dialog = new Dialog((Activity) context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_basic);
        TextView txtMessage = (TextView) dialog.findViewById(R.id.txt_message);
        txtMessage.setText(message);
        TextView txtTitle = (TextView) dialog.findViewById(R.id.txt_title);
        txtTitle.setText(title);
        setAppFont(context, txtMessage, "generator_black.ttf", 20);
        setAppFont(context, txtTitle, "amine_mod.ttf", 22);

        dialog.getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
        Button dialogButton = (Button) dialog.findViewById(R.id.btn_ok);
        setButtonFont(context, dialogButton, "a1.ttf", 18);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static void setFontSize(TextView textView, float value) {
        textView.setTextSize(value);
    }

    public static void setFont(Context context, TextView textView, String FontName, float value) {
        try {
            // Sets size 18 before loading the font, then the requested size; if the asset is
            // missing, the exception is swallowed and the view keeps size 18.
            textView.setTextSize(18);
            textView.setTypeface(Typeface.createFromAsset(context.getApplicationContext().getAssets(), String.format(Locale.US, "fonts/%s", FontName)));
            textView.setTextSize(value);
        } catch (Exception ce) {

        }
    }

    public static void setAppFont(Context context, TextView textView, String FontName, float value) {
        try {
            // The size is set before the font load, so it stays applied even when the asset
            // "fonts/<name>" fails to load; failures are swallowed.
            textView.setTextSize(value);
            textView.setTypeface(Typeface.createFromAsset(context.getApplicationContext().getAssets(), String.format(Locale.US, "fonts/%s", FontName)));
        } catch (Exception ce) {

        }
    }

    public static void setRidoFont(Context context, RadioButton textView, String FontName, float value) {
        try {
            textView.setTextSize(value);
            textView.setTypeface(Typeface.createFromAsset(context.getApplicationContext().getAssets(), String.format(Locale.US, "fonts/%s", FontName)));
        } catch (Exception ce) {

        }
    }

    public static void setButtonFont(Context context, Button button, String FontName, float value) {
        try {
            button.setTextSize(value);
            button.setTypeface(Typeface.createFromAsset(context.getApplicationContext().getAssets(), String.format(Locale.US, "fonts/%s", FontName)));
        } catch (Exception ce) {

        }
    }

    public static String GetAppVersion() {
        // Builds "3.3." + 99, giving "3.3.99".
        String version = "3.3.";
        int buildNumber = 99;
        version += String.valueOf(buildNumber);
        return version;
    }

    public static void AlertSnackbar(Context context, View content, String message) {
        final View snackbarView, contentView;
        // LENGTH_INDEFINITE with empty text: the default label is hidden and a custom view is put
        // at index 0 of the snackbar layout, so it stays until the dismiss button is tapped.
        final Snackbar snackbar = Snackbar.make(content, "", Snackbar.LENGTH_INDEFINITE);
        snackbarView = snackbar.getView();

        TextView snackTextview = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        snackTextview.setVisibility(View.INVISIBLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.activity_snackbar, null);
        contentView.setBackgroundColor(Color.BLUE);
        TextView _msg = (TextView) contentView.findViewById(R.id.txt_snackbar_title);
        _msg.setText(message);
        _msg.setTextColor(Color.WHITE);
        _msg.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        ImageButton dismiss = (ImageButton) contentView.findViewById(R.id.btn_dismiss);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });

        ImageButton btn_back = (ImageButton) contentView.findViewById(R.id.btn_back);
        ImageButton btn_next = (ImageButton) contentView.findViewById(R.id.btn_next);
        // Only the dismiss button stays active; the back and next buttons from the shared layout
        // are hidden.
        btn_next.setVisibility(View.INVISIBLE);
        btn_back.setVisibility(View.INVISIBLE);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbarView;
        layout.addView(contentView, 0);
        snackbar.show();
    }

    public static void HideSoftKeyboard(Activity context) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // If nothing has focus, getCurrentFocus returns null, the call throws, the exception
            // is swallowed, and nothing happens.
            View focusedView = context.getCurrentFocus();
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    public static String[][] NotificationParser(String str) {
        // "$$" is turned into the column separator "@" before splitting, so both forms work.
        str = str.replace("$$", "@"); // "$$" is an alternative column separator
        String[] arrayOfRow = str.split(",,");
        String[] arrayOfCols = arrayOfRow[0].split("@");
        int numberOfRow = arrayOfRow.length;
        int numberOfCols = arrayOfCols.length;
        // The width comes from the first row. For example, "a@b,,c@d@e,,f" gives a 3x2 array whose
        // second row is widened to {c,d,e} and whose third row is {f,null}. Shorter rows keep
        // trailing nulls, and String.split drops trailing empty columns.
        String[][] parser = new String[numberOfRow][numberOfCols];
        int row = -1;
        for (String r : arrayOfRow) {
            row++;
            String[] col = r.split("@");
            // A row with more columns than the first gets its own longer array, so its extra cells
            // are not lost.
            if (col.length > parser[row].length) parser[row] = new String[col.length];
            int i = -1;
            for (String c : col) {
                i += 1;

                parser[row][i] = c;
            }
        }
        return parser;
    }

    public static long SEQ() {
        USERSEQ += 1;
        return USERSEQ;
    }

    public static void DESEQ() {
        // Undoes one SEQ() increment; doInBackground calls it when there is no network.
        USERSEQ -= 1;
    }

    public static void loadLocale(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
        String language = prefs.getString("Language", "");
        // A missing or blank language is saved as "ar" and the method calls itself once, which
        // then applies "ar".
        if (language.trim().equals("")) {
            saveLocale(context, "ar");
            loadLocale(context);
        } else {
            // Stored in upper case, for example "ar" becomes "AR", while the Locale keeps the
            // stored form.
            USERLANG = language.toUpperCase();
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
    }

    public static void saveLocale(Context context, String lang) {
        String langPref = "Language";
        SharedPreferences prefs = context.getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(langPref, lang);
        // commit() writes to disk synchronously, so the recursive loadLocale call reads the new
        // value.
        editor.commit();
    }

    public static boolean CopyText(Context context, EditText editText) {
        try {
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label and the clip text are both the EditText contents.
            ClipData clipData = ClipData.newPlainText(editText.getText(), editText.getText().toString());
            cmb.setPrimaryClip(clipData);
            Toast.makeText(context, context.getResources().getString(R.string.act_coped_success), Toast.LENGTH_LONG).show();
        } catch (Exception exc) {
            Toast.makeText(context, context.getResources().getString(R.string.act_copy_faild), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public static String toGetPass(Context context) {
        Activity act = (Activity) context;

        // getPreferences is private to one Activity class, so the password can only be read back
        // through the same Activity type that saved it.
        SharedPreferences prefs = act.getPreferences(Context.MODE_PRIVATE);
        String pass = prefs.getString("Password", "");
        if (pass.trim().equals("")) {
            return "";
        }
        try {
            return Crypto.Decrypt(pass, null);
        } catch (Exception e) {
            // A decryption failure is treated as no stored password.
            return "";
        }
    }

    public static void toSaveAgent(Context context) {
        Activity act = (Activity) context;
        // Stored as "name#phone" under "AGENT"; toGetAgent splits it on '#'.
        String password = AGENT_NAME + "#" + AGENT_PHONE;
        if (password.equals("")) {
            password = "";
        } else {
            try {
                password = Crypto.Encrypt(password, null);
            } catch (Exception e) {
                // If encryption fails, an empty value is stored, which toGetAgent treats as
                // nothing saved.
                password = "";
            }
        }
        SharedPreferences prefs = act.getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("AGENT", password);
        editor.commit();
    }

    public static void toGetAgent(Context context) {
        Activity act = (Activity) context;
        SharedPreferences prefs = act.getPreferences(Context.MODE_PRIVATE);
        String _AgentInfo = prefs.getString("AGENT", "");
        if (_AgentInfo.trim().equals("")) {
            _AgentInfo = "";
        } else {
            try {
                // After decrypting, the text before the first '#' becomes the name and the text
                // after it the phone, so a name containing '#' splits early.
                _AgentInfo = Crypto.Decrypt(_AgentInfo, null);

                if (!_AgentInfo.equals("")) {
                    AGENT_NAME = _AgentInfo.split("#")[0];
                    AGENT_PHONE = _AgentInfo.split("#")[1];
                }

            } catch (Exception e) {
                // This includes a value with no '#': index 1 throws, and both fields are reset to
                // empty.
                AGENT_NAME = "";
                AGENT_PHONE = "";
            }
        }

    }

    public static void toSavePass(Context context, String Password) {
        Activity act = (Activity) context;
        String password = Password;
        // An empty password is stored as it is, which clears the saved one; a non-empty one is
        // encrypted, and a failed encryption also stores "".
        if (password.equals("")) {
            password = "";
        } else {
            try {
                password = Crypto.Encrypt(password, null);
            } catch (Exception e) {
                password = "";
            }
        }
        SharedPreferences prefs = act.getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("Password", password);
        editor.commit();
    }

    public static String toGetHidePass(Context context) {
        Activity act = (Activity) context;

        SharedPreferences prefs = act.getPreferences(Context.MODE_PRIVATE);
        // Same scheme as toGetPass, but under the key "info".
        String pass = prefs.getString("info", "");
        if (pass.trim().equals("")) {
            return "";
        }
        try {
            return Crypto.Decrypt(pass, null);
        } catch (Exception e) {
            return "";
        }
    }

    public static void toSaveHidePass(Context context, String Password) {
        Activity act = (Activity) context;
        String password = Password;
        // Mirrors toSavePass, writing to the "info" key that toGetHidePass reads.
        if (password.equals("")) {
            password = "";
        } else {
            try {
                password = Crypto.Encrypt(password, null);
            } catch (Exception e) {
                password = "";
            }
        }
        SharedPreferences prefs = act.getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("info", password);
        editor.commit();
    }

    /*
        Tests whether mobile data or Wi-Fi is connected or connecting
     */

    public static boolean isConnected(Context context) {
        // Checks only the mobile and Wi-Fi network types through the older per-type NetworkInfo
        // API.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Connecting counts as connected for both mobile and Wi-Fi.
        boolean isMData = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
        boolean isWifi = connectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

        // Writes the two flags to standard output on every call, including each request made by
        // doInBackground.
        System.out.println(isMData + " net " + isWifi);

        if (isMData || isWifi) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isFoundPhone(Context context, String phone) {

        Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // The selection is just the HAS_PHONE_NUMBER column, so only rows where it is non-zero are
        // returned, ordered by display name.
        Cursor cursor = context.getContentResolver().query(contactUri, new String[]{
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.Contacts._ID},
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");


        try {
        cursor.moveToFirst();
        if (cursor.moveToFirst()) {
            do {
                int i = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                String _id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Spaces, parentheses and hyphens are removed before an exact match, so "+1 (555)
                // 010-0000" becomes "+15550100000". The phone argument must already be in that
                // form, with a leading '+' kept.
                _id = _id.replace(" ", "").replace("(", "").replace(")", "").replace("-", "");
                if (_id.equals(phone)) return true;

            } while (cursor.moveToNext());
        }
        } finally {
            // Runs on the early return as well, so the cursor is closed whether a match is found
            // or not.
            cursor.close();
        }
        return false;
    }

    public static boolean WritePhoneContact(Context c, String phoneNumber, String contactName) {
        System.out.println("NAME> " + contactName + "    NUMBER ====>  " + phoneNumber);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // The raw contact is the first operation in the batch (index 0); the name and phone
        // inserts refer back to it so they attach to the contact created in the same batch.
        int rawContactInsertIndex = ops.size();

        // A null account type and name make the raw contact local to the device rather than tied
        // to an account.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());

        ops.add(ContentProviderOperation.
                newInsert(Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName).build());

        ops.add(ContentProviderOperation.
                newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                .withValue(
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());

        try {
            // Only RemoteException and OperationApplicationException return false; any other
            // exception thrown by applyBatch reaches the caller.
            c.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (RemoteException e) {
            return false;
        } catch (OperationApplicationException e) {
            return false;
        }
    }

    public static String[] getMe(Context context) {
        String fav = USERID + "!!" + context.getResources().getString(R.string.lyt_i_am) + "!!" + context.getResources().getString(R.string.lyt_i_am) + "!!0!!" + USERBAL + "!!" + USERTYPE + "!!1!!" + Crypto.getDeviceESN(context) + "!!1";
        return fav.split("!!");
    }

}

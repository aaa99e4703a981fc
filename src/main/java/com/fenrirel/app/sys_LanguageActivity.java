/*
 * Lets the user switch the app between Arabic and English and restarts the app in the chosen
 * language. The spinner records the chosen index. Save compares it with the language the current
 * resources report and asks for confirmation through iDialog only if the two differ. On Yes the
 * choice is stored in shared preferences and applied as the default locale and resource
 * configuration. The launch activity is then started in a new task and the process ends. The
 * WebListener callbacks report a failed or non-OK post with a toast or an alert.
 */
package com.fenrirel.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.DialogListener;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.iDialog;

import java.util.Locale;

public class sys_LanguageActivity extends BaseActivity implements WebListener {
    Context ctx;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Spinner spinner;
    String[] aryList;
    String oldPin;
    String newPin;
    public static String OLDPWD = "";
    public static String OLDPIN = "";
    public static String TITLE = "";
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_tab);
        ctx = this;

        ((TextView) findViewById(R.id.title_text)).setText(TITLE);

        Spinner spinner = (Spinner)
                findViewById(R.id.spnr_language);
        // Index 0 holds the heading text rather than a language. Save ignores it, as it ignores a
        // choice matching the current language.
        aryList = new String[3];
        aryList[0] = ctx.getResources().getString(R.string.lyt_language_title);
        aryList[1] = ctx.getResources().getString(R.string.ar_language_title);
        aryList[2] = ctx.getResources().getString(R.string.en_language_title);
        ArrayAdapter<String> aa = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, aryList);
        aa.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(aa);
        spinner.setEnabled(true);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                selectedIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        Button btnsave = findViewById(R.id.btn_save);
        btnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String language = "";
                boolean saveLanguage = false;
                // Example: when app_language is "EN" and Arabic (index 1) is chosen, language
                // becomes "ar" and the confirmation opens; choosing English in that state does
                // nothing.
                switch (selectedIndex) {
                    case 1:
                        if (!ctx.getResources().getString(R.string.app_language).toUpperCase().equals("AR")) {
                            language = "ar";
                            saveLanguage = true;
                        }
                        break;
                    case 2:
                        if (!ctx.getResources().getString(R.string.app_language).toUpperCase().equals("EN")) {
                            language = "en";
                            saveLanguage = true;
                        }
                        break;
                }
                if (saveLanguage) {
                    languageAlert(language);
                }
            }
        });

        //Button Back Click
        ImageButton btnback = (ImageButton) toolbar.findViewById(R.id.btn_back);
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Starts at 0, the heading entry, so pressing Save before any selection does nothing.
     */
    private int selectedIndex = 0;

    /**
     * Stores the language code under the Language key of the private CommonPrefs preferences file.
     */
    public void saveLocale(String lang) {
        String langPref = "Language";
        SharedPreferences prefs = ctx.getSharedPreferences("CommonPrefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(langPref, lang);
        // commit writes synchronously before returning. This matters because the confirm handler
        // ends the process right after saving.
        editor.commit();

    }
    private String smsMessageText = "";
    /**
     * On Yes, stores method in smsMessageText and points WebAPIAsync.CONTEXT at this activity; on
     * No, shows a cancel toast. The message joins two resource strings on separate lines.
     */
    private void ConfirmSmsAlert(final String method){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        smsMessageText = method;
                        WebAPIAsync.CONTEXT = ctx;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        Toast.makeText(ctx,ctx.getResources().getString(R.string.lyt_cancel),Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage(ctx.getResources().getString(R.string.act_change_pass_title)+
                "\r\n" +
                ctx.getResources().getString(R.string.act_change_pass_alert))
                .setPositiveButton(ctx.getResources().getString(R.string.act_yes), dialogClickListener)
                .setNegativeButton(ctx.getResources().getString(R.string.act_no), dialogClickListener).show();
    }

    public void hideSoftKeyboard() {

    }

    @Override
    public void OnWebPostFail() {
        Toast.makeText(ctx, ctx.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
    }

    @Override
    public void OnWebPostSent(String responseName) {
    }

    /**
     * Splits the reply on the shared splitter. A reply whose first field is not OK, in any letter
     * case, is shown in full in a failure alert.
     */
    @Override
    public void OnWebPostResult(String responseName,String results) {
        progress.dismiss();
        String[] aryresult = results.split(ctx.getResources().getString(R.string.smstext_parser));
        String BalanceOK = aryresult[0].toUpperCase();
        if (!BalanceOK.equals("OK")) {
            WebAPIAsync.showAlertDialog(ctx, results, ctx.getResources().getString(R.string.act_fail));
        }
    }

    /**
     * Asks DBHelper for user data under the fixed ID "YCB"; the return value is not kept.
     */
    private void loadUserData(){
        String SPID = "YCB";
        new DBHelper(ctx).GetUserData(SPID);
    }
    /**
     * The Yes handler is registered before the question dialog is shown; answering No does
     * nothing.
     */
    private void languageAlert(final String lang) {
        iDialog.OnSelect(new DialogListener() {
            @Override
            public void OnSelected(boolean type) {
                if (type) {
                    // The choice is saved first, then applied to the default locale and to this
                    // resources object, so it holds for the rest of this process.
                    Locale locale = new Locale(lang);
                    saveLocale(lang);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    ctx.getResources()
                            .updateConfiguration(config, ctx.getResources()
                                    .getDisplayMetrics());

                    // Restart the app so the new locale takes effect
                    Intent intent = ctx.getPackageManager()
                            .getLaunchIntentForPackage(
                                    ctx.getPackageName());
                    // makeRestartActivityTask builds an intent that clears the existing task and
                    // starts the launch activity as its new root.
                    intent = Intent.makeRestartActivityTask(intent.getComponent());
                    ctx.startActivity(intent);
                    // Ending the process drops every activity built under the old locale; the
                    // restart intent already sent opens the app again.
                    System.exit(0);
                }
            }
        });

        String alertMessage = "";

        // Any code other than "en" gets the Arabic alert text.
        if (lang.toUpperCase().equals("EN")) {
            alertMessage = ctx.getResources().getString(R.string.en_language_alert);
        } else {
            alertMessage = ctx.getResources().getString(R.string.ar_language_alert);
        }
        iDialog.showQuestionDialog(ctx,
                alertMessage,
                ctx.getResources().getString(R.string.act_warning),
                ctx.getResources().getString(R.string.act_yes),
                ctx.getResources().getString(R.string.act_no)
        );
    }
}

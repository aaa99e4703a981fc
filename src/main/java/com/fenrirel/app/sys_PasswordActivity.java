/*
 * Lets the user change their password: the entered old, new and confirmation values are checked
 * locally against the static OLDPWD, a yes/no dialog confirms the change, and postChangePasscode
 * encrypts a token and posts a "ChangePassword" request through WebAPIAsync with this activity as
 * the listener. The launching code must set OLDPWD and TITLE before the activity starts. Save
 * starts disabled and is enabled only when the old-password field loses focus while holding
 * OLDPWD. newPin is shared between the click handler and OnWebPostResult, which on an "OK" reply
 * clears the saved password, updates the local user record and signs out.
 */
package com.fenrirel.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

public class sys_PasswordActivity extends BaseActivity implements WebListener
{
    Context ctx;
    private WebAPIAsync postAsync;
    private ProgressDialog progress;

    private EditText txtOldPin, txtNewPin, txtConfPin;
    String oldPass, newPin;

    /**
     * Static so the launching code can set it before the activity starts; every old-password check
     * and the outgoing token use this value.
     */
    public static String OLDPWD = "";
    public static String TITLE = "";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_tab);
        ctx = this;
        ((TextView) findViewById(R.id.title_text)).setText(TITLE);

        txtOldPin = (EditText) findViewById(R.id.txt_oldpin);
        txtNewPin = (EditText) findViewById(R.id.txt_newpin);
        txtConfPin = (EditText) findViewById(R.id.txt_confpin);
        ((TextView) findViewById(R.id.txt_desc1)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.txt_desc2)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.txt_desc3)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.txt_desc4)).setVisibility(View.INVISIBLE);

        Button btn_Save = (Button) findViewById(R.id.btn_save);
        // Stays disabled until the focus listener below sees the correct old password.
        btn_Save.setEnabled(false);
        btn_Save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideSoftKeyboard();

                oldPass = txtOldPin.getText().toString();
                newPin = txtNewPin.getText().toString();

                String confPin = txtConfPin.getText().toString();

                // Length is checked before anything else, inclusive at both ends: 7 characters are
                // rejected, 8 and 50 are accepted, 51 is rejected.
                if (newPin.length() < 8)
                {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_small_password), ctx.getResources().getString(R.string.act_error));
                    return;
                }
                if (newPin.length() > 50)
                {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_large_password), ctx.getResources().getString(R.string.act_error));
                    return;
                }

                if (oldPass.equals(""))
                {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_updateerror), ctx.getResources().getString(R.string.act_error));
                    return;
                }
                // The old password is checked only against OLDPWD, with no request to the server,
                // so a mismatch stops here.
                if (!OLDPWD.equals(oldPass))
                {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_incorrectpin), ctx.getResources().getString(R.string.act_error));
                    return;
                }

                // A new password equal to the current one is rejected rather than sent.
                if (OLDPWD.equals(newPin) )
                {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_no_changed_pw), ctx.getResources().getString(R.string.act_error));
                    return;
                }

                if (newPin.equals(confPin))
                {
                    String spr = ctx.getResources().getString(R.string.smstext_parser);
                    // The token joins old password, a sequence placeholder, new password and
                    // device ESN with the separator resource; for old "abc12345" and new
                    // "xyz98765" it is "abc12345" + spr + "*SEQUNCE*" + spr + "xyz98765" + spr +
                    // ESN. The placeholder is replaced in postChangePasscode, so the sequence
                    // value is taken when the user confirms, not when Save is pressed.
                    String postText = OLDPWD + spr + "*SEQUNCE*" + spr + newPin + spr + Crypto.getDeviceESN(ctx);
                    try
                    {
                        newPin = (newPin.equals(""))? oldPass : newPin;
                        ConfirmPostAlert(postText);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else
                {
                    // A mismatched confirmation only shows a toast; nothing is sent.
                    Toast.makeText(ctx, ctx.getResources().getString(R.string.act_passworderror), Toast.LENGTH_LONG).show();
                }
            }
        });

        txtOldPin.requestFocus();
        txtOldPin.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Acts only when focus leaves the field, so typing does not toggle the button on
                // every keystroke.
                if (!hasFocus)
                {
                    if (txtOldPin.getText().toString().equals(OLDPWD))
                    {
                        btn_Save.setEnabled(true);
                        loadUserData();
                    }
                    else
                        btn_Save.setEnabled(false);
                }
            }
        });

        ImageButton btn_Back = (ImageButton) toolbar.findViewById(R.id.btn_back);
        btn_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
    /**
     * Shows a yes/no dialog; only the positive button sends the request, and the negative button
     * just shows a cancel toast.
     */
    private void ConfirmPostAlert(final String postText)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The static context is set just before posting so it points at this
                        // activity.
                        WebAPIAsync.CONTEXT = ctx;
                        postChangePasscode(WebAPIAsync.USERID, postText);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Toast.makeText(ctx, ctx.getResources().getString(R.string.lyt_cancel), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        // The dialog theme id is kept as a string resource and parsed to an int; a non-numeric
        // value would throw NumberFormatException here.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        builder.setTitle(ctx.getResources().getString(R.string.act_change_pass_title));
        builder.setMessage(ctx.getResources().getString(R.string.act_change_pass_alert))
               .setPositiveButton(ctx.getResources().getString(R.string.act_yes), dialogClickListener)
               .setNegativeButton(ctx.getResources().getString(R.string.act_no), dialogClickListener)
                .show();
    }

    @Override
    public void OnWebPostSent(String result)
    {

    }
    @Override
    public void OnWebPostFail()
    {
        // Guarded because this callback can arrive without a progress dialog having been created.
        if (progress != null)
            progress.dismiss();
        Toast.makeText(ctx, ctx.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
    }
    @Override
    public void OnWebPostResult(String result, String resultstring)
    {
        // progress was created by StartWatingProgress before the request was executed, so it is
        // dismissed without a null check.
        progress.dismiss();
        String[] data = resultstring.split(ctx.getResources().getString(R.string.smstext_parser));
        // The result name is compared case-insensitively; replies for any other operation are
        // ignored.
        if (result.toUpperCase().equals("ChangePasswordResponse".toUpperCase()))
        {
            if (data[0].toUpperCase().equals("OK"))
            {
                if (WebAPIAsync.LogInContext != null)
                    WebAPIAsync.toSavePass(WebAPIAsync.LogInContext, "");
                UpdateUserData(newPin);
                WebAPIAsync.SignOut(ctx, false);
            }
            else
            {
                // A failure reply is split as status, code and message and shown as "(code):
                // message"; with fewer than three parts the raw reply is shown instead.
                if (data.length >= 3)
                    WebAPIAsync.showAlertDialog(ctx, "(" + data[1] + ")" + ": " + data[2], ctx.getResources().getString(R.string.act_fail));
                else
                    WebAPIAsync.showAlertDialog(ctx, resultstring, ctx.getResources().getString(R.string.act_fail));
            }
        }
    }
    /**
     * Stores the new password in the local database, then updates WebAPIAsync.USERPWD and signs
     * out; a failed database update only shows a toast.
     */
    private void UpdateUserData(String newPass)
    {
        DBHelper db = new DBHelper(ctx);
        if (db.UpdateUserData(WebAPIAsync.USERID, newPin, newPass))
        {
            try
            {
                WebAPIAsync.USERPWD = newPass;
                WebAPIAsync.SignOut(ctx, false);
            }
            catch (ActivityNotFoundException anf)
            {
                // An ActivityNotFoundException raised while signing out is reported in a toast
                // instead of crashing the activity.
                Toast.makeText(ctx, ctx.getResources().getString(R.string.fail_proc) + "\n" + anf.getMessage().toString(), Toast.LENGTH_LONG).show();
            }
        }
        else
            Toast.makeText(ctx, ctx.getResources().getString(R.string.act_savefail), Toast.LENGTH_LONG).show();
    }
    private void loadUserData()
    {
        DBHelper db = new DBHelper(ctx);
        db.GetUserData(WebAPIAsync.USERID);
    }
    // ========================= Change Password =============================
    public void postChangePasscode(String loginname, String pass)
    {
        // The progress dialog is shown first so the catch block below can dismiss it.
        StartWatingProgress();
        // Request fields: operation name, then "UserID;" plus the login name, then "UserToken;"
        // plus the encrypted token.
        String[] fields = new String[3];
        fields[0] = "ChangePassword";
        fields[1] = "UserID;" + loginname;
        String postData = pass.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        try
        {
            fields[2] = "UserToken;" + Crypto.Encrypt(postData, WebAPIAsync.ENCKEY);
            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = fields[0];
            postAsync.execute(fields);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Encryption or request-start errors close the progress dialog and show the exception
            // message as a warning.
            progress.dismiss();
            WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }

    }
    private void StartWatingProgress()
    {
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();
    }

    public void hideSoftKeyboard()
    {
    }
}

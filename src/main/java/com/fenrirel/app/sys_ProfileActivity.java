/*
 * Shows and edits the signed-in user's profile. On creation startQuery posts a "GetUserProfile"
 * request to App.iService and fills name, mobile, telephone and email from the separator-split
 * reply. LastInfo keeps the loaded mobile, telephone and email joined together, and the three text
 * watchers enable Save only when the current join differs from it and no load is running
 * (isLoading). Save first updates the local record via DBHelper, then posts "SetUserProfile" with
 * the field values as an encrypted operation token. Leaving while Save is enabled asks whether to
 * save or discard.
 */
package com.fenrirel.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.DialogListener;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.iDialog;

public class sys_ProfileActivity extends AppCompatActivity
{
    private Toolbar toolbar;
    private Button btnSave;

    private Context ctx;
    private EditText txtName, txtMobile, txtTelNo, txtLoginName, txtEmail;
    private int selectedServiceIndex = 0;
    
    private ProgressDialog progress;
    /**
     * Baseline of mobile + telephone + email with no separators; the name field is not part of it,
     * so editing only the name never enables Save.
     */
    private String LastInfo = "";
    /**
     * True from the start of postQueryProfile until its reply or failure, so setText calls made
     * while filling the form cannot enable Save.
     */
    private boolean isLoading = false;

    public static String TITLE = "";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_tab);
        ctx = this;
       
        WebAPIAsync.loadLocale(ctx);
        ((TextView) findViewById(R.id.title_text)).setText(TITLE);

        txtName = (EditText) findViewById(R.id.txt_name);
        txtMobile = (EditText) findViewById(R.id.txt_mobile);
        txtTelNo = (EditText) findViewById(R.id.txt_telephone_no);
        txtLoginName = (EditText) findViewById(R.id.txt_login_name);
        txtEmail = (EditText) findViewById(R.id.txt_email);
        
        // The login name comes from the session and is shown read-only.
        txtLoginName.setText(WebAPIAsync.USERID);
        txtLoginName.setEnabled(false);
        
        btnSave = (Button) findViewById(R.id.btn_save);
        btnSave.setEnabled(false);
        btnSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WebAPIAsync.HideSoftKeyboard( (Activity)ctx);
                String name = txtName.getText().toString().trim();
                // A blank or whitespace-only name is rejected with a toast before anything is
                // stored or sent.
                if (name.equals(""))
                    Toast.makeText(ctx, ctx.getResources().getString(R.string.act_incorrect_name), Toast.LENGTH_LONG).show();
                else
                {
                    DBHelper db = new DBHelper(ctx);
                    // The server post happens only if the local update succeeds; a failed update
                    // returns silently.
                    boolean isOK = db.UpdateUserData(WebAPIAsync.USERID, String.valueOf(selectedServiceIndex));
                    if (isOK)
                    {
                        Toast.makeText(ctx, ctx.getResources().getString(R.string.act_savesuccess), Toast.LENGTH_LONG).show();
                        postSaveProfile(WebAPIAsync.USERID);
                    }
                }
            }
        });
        
        toolbar = (Toolbar) findViewById(R.id.toolbar_tab);
        ImageButton btn_Back = (ImageButton) toolbar.findViewById(R.id.br_btnhome);
        btn_Back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With unsaved changes the back button asks first instead of leaving.
                if (btnSave.isEnabled())
                    ConfirmSaveAlert();
                else
                    finish();
            }
        });
        startQuery();

        
        // Each watcher rebuilds the same mobile + telephone + email join, putting the new text s
        // in place of its own field. Example: loaded "0911", "22", "a@b" give LastInfo
        // "091122a@b"; typing "3" into the telephone field gives "0911223a@b", which differs, so
        // Save is enabled; deleting it restores equality and disables Save.
        txtMobile.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (s != null)
                {
                    String txtValue = s + txtTelNo.getText().toString() + txtEmail.getText().toString();
                    btnSave.setEnabled(isChanged(txtValue));
                }
                else
                    btnSave.setEnabled(false);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void afterTextChanged(Editable s){}
        });
        txtTelNo.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (s != null)
                {
                    String txtValue = txtMobile.getText().toString() + s + txtEmail.getText().toString();
                    btnSave.setEnabled(isChanged(txtValue));
                }
                else
                    btnSave.setEnabled(false);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void afterTextChanged(Editable s){}
        });
        txtEmail.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (s != null)
                {
                    String txtValue = txtMobile.getText().toString() + txtTelNo.getText().toString() + s;
                    btnSave.setEnabled(isChanged(txtValue));
                }
                else
                    btnSave.setEnabled(false);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void afterTextChanged(Editable s){}
        });

    }
    @Override
    public void onBackPressed()
    {
        // Same rule as the toolbar back button: pending changes trigger the save prompt.
        if (btnSave.isEnabled())
            ConfirmSaveAlert();
        else
            super.onBackPressed();
    }
    private void ConfirmSaveAlert()
    {
        // The listener is registered before the dialog is shown; "yes" runs the normal Save click
        // path and stays on the screen, "no" closes the screen and discards the edits.
        iDialog.OnSelect(new DialogListener()
        {
            @Override
            public void OnSelected(boolean result)
            {
                if (result)
                {
                    btnSave.performClick();
                }
                else
                    finish();
            }
        });
        iDialog.showQuestionDialog(ctx, ctx.getResources().getString(R.string.act_save_profile_alert) + ctx.getResources().getString(R.string.act_qMark), ctx.getResources().getString(R.string.act_warning), ctx.getResources().getString(R.string.act_yes), ctx.getResources().getString(R.string.act_no));
    }

    /**
     * Returns true only when no load is in progress and the text differs from LastInfo; while
     * loading it is false even if the text differs.
     */
    private boolean isChanged(String txtValue)
    {
            boolean isValid = (!isLoading);
            boolean isSame = LastInfo.equals(txtValue);
            if (isSame)
                return false & isValid;
        return true & isValid;
    }

    /**
     * Fills the form from the local profile row by fixed indexes; any exception, such as a row
     * shorter than eight entries, is swallowed and leaves the remaining fields unchanged.
     */
    private void GetProfileData()
    {
        DBHelper db = new DBHelper(ctx);
        String[] userData = db.GetProfileData();
        try
        {
            txtName.setText(userData[1]);
            txtMobile.setText(userData[2]);
            txtTelNo.setText(userData[3]);
            txtLoginName.setText(userData[4]);
            txtLoginName.setText(userData[5]);
            txtEmail.setText(userData[7]);
        }catch (Exception ex){}
    }


    /**
     * The Handler is created on the UI thread in onCreate, so the worker thread's short sleep
     * followed by post makes the progress dialog and query run on the UI thread after onCreate has
     * returned.
     */
    private void startQuery()
    {
        final Handler handler = new Handler();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        StartWatingProgress();
                        postQueryProfile(WebAPIAsync.USERID);
                    }
                });
            }
        }).start();
    }
    //=================== Post Data ==============================
    public void postQueryProfile(String loginName)
    {
        // LastInfo is cleared before the reply arrives, so any edit made during loading compares
        // against an empty baseline.
        LastInfo = "";
        WebAPIAsync.CONTEXT = ctx;
        final String spr = ctx.getResources().getString(R.string.smstext_parser);
        // The user token carries the stored password, "0", the operation name and the device ESN;
        // the operation token carries "1" and the login name.
        String postData = WebAPIAsync.USERPWD + spr + "0" + spr + "GetUserProfile" + spr + Crypto.getDeviceESN(ctx);
        String opToken = "1" + spr + loginName;
        String[] fields = new String[4];
        fields[0] = App.iService;
        fields[1] = "UserID;" + loginName;
        isLoading = true;
        try
        {
            fields[2] = "UserToken;" + Crypto.Encrypt(postData, WebAPIAsync.ENCKEY);
            fields[3] = "OperationToken;" + Crypto.Encrypt(opToken, WebAPIAsync.ENCKEY);
            WebAPIAsync postAsync = new WebAPIAsync(new WebListener()
            {
                @Override
                public void OnWebPostSent(String result){ }
                @Override
                public void OnWebPostFail()
                {
                    isLoading = false;
                    dismiss();
                }
                @Override
                public void OnWebPostResult(String result, String resultstring)
                {
                    dismiss();
                    // Reply layout: status, name, mobile, then optional telephone and email. For
                    // "OK" + spr + "Ann" + spr + "0911" + spr + "22", telephone is set, email is
                    // left as it was, and LastInfo becomes "091122".
                    String[] data = resultstring.split(spr);
                    if (data[0].toUpperCase().equals("OK"))
                    {
                        txtName.setText(data[1]);
                        txtMobile.setText(data[2]);
                        LastInfo = data[2];
                        if (data.length > 3)
                        {
                            txtTelNo.setText(data[3]);
                            LastInfo += data[3];
                            if (data.length > 4)
                            {
                                txtEmail.setText(data[4]);
                                LastInfo += data[4];
                            }
                        }
                    }
                    // Cleared only after the fields are filled, so the watchers fired by those
                    // setText calls see isLoading true and leave Save disabled.
                    isLoading = false;
                }
            });
            
            postAsync.execute(fields);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //=================== Post Data ==============================
    public void postSaveProfile(String loginName)
    {
        WebAPIAsync.CONTEXT = ctx;
        final String spr = ctx.getResources().getString(R.string.smstext_parser);
        String postData = WebAPIAsync.USERPWD + spr + "0" + spr + "SetUserProfile" + spr + Crypto.getDeviceESN(ctx);
        // The operation token lists name, mobile, telephone and email in that order, joined by the
        // separator.
        String opToken = txtName.getText().toString() + spr + txtMobile.getText().toString() + spr
                        + txtTelNo.getText().toString() + spr + txtEmail.getText().toString();
        String[] fields = new String[4];
        fields[0] = App.iService;
        fields[1] = "UserID;" + loginName;
        try
        {
            fields[2] = "UserToken;" + Crypto.Encrypt(postData, WebAPIAsync.ENCKEY);
            fields[3] = "OperationToken;" + Crypto.Encrypt(opToken, WebAPIAsync.ENCKEY);
            WebAPIAsync postAsync = new WebAPIAsync(new WebListener()
            {
                @Override
                public void OnWebPostSent(String result){ }
                @Override
                public void OnWebPostFail()
                {
                    dismiss();
                }
                @Override
                public void OnWebPostResult(String result, String resultstring)
                {
                    dismiss();
                    String[] data = resultstring.split(spr);
                    if (data[0].toUpperCase().equals("OK"))
                    {
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc), ctx.getResources().getString(R.string.act_succes));
                        // The saved values become the new baseline, so Save disables until the
                        // next edit.
                        LastInfo = txtMobile.getText().toString() + txtTelNo.getText().toString() + txtEmail.getText().toString();
                        btnSave.setEnabled(false);
                    }
                    else
                    {
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));
                        // On a failed reply Save stays enabled so the user can retry.
                        btnSave.setEnabled(true);
                    }
                }
            });

            postAsync.execute(fields);
        }
        catch (Exception ex)
        {
            // dismiss is null-checked, so this is harmless even though the save path never creates
            // a progress dialog.
            dismiss();
            ex.printStackTrace();
        }
    }
    /**
     * progress exists only after StartWatingProgress has run, hence the null check.
     */
    private void dismiss()
    {
        if (progress != null)
            progress.dismiss();
    }
    private void StartWatingProgress()
    {
        // The dialog theme id is read as a string resource and parsed to an int, as in the
        // password screen.
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();
    }
}

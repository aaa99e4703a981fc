/*
 * Collects a new user's details, checks them locally, asks for confirmation and posts an encrypted
 * add-user request, then shows the server's reply. Save runs isDataCorrect and then
 * ConfirmPostAlert. On Yes the form is disabled, a progress dialog is shown, and two
 * splitter-joined tokens go to postNewUser, which encrypts them and starts a WebAPIAsync post with
 * this activity as listener. The reply arrives in OnWebPostResult or OnWebPostFail, which dismiss
 * the progress dialog and then either update the balance or re-enable the form. Balance,
 * credentials, sequence and key are read from and written to WebAPIAsync's static fields.
 */
package com.fenrirel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

public class mgr_UserActivity extends BaseActivity implements WebListener {

    private Context ctx;
    private EditText txtUserId;
    private EditText txtUserName;
    private EditText txtUserPwd;
    private EditText txtConfirmPWD;
    private EditText txtUserMobile;
    private EditText txtOpenBalance;
    private EditText txtUserPostFees;
    private Button btnSave;
    private Button btnReset;
    private ProgressDialog progress;
    private WebAPIAsync postAsync;
    /**
     * Read in onCreate for the toolbar title and passed as the method text of the confirmation
     * question.
     */
    public static String TITLE = "";
    private String[] ServiceList;
    private int selectedServiceIndex = 0;

    public void hideSoftKeyboard() {

    }

    @Override
    public void OnWebPostSent(String responseName) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_tab);
        ctx = this;

        ((TextView) toolbar.findViewById(R.id.title_text)).setText(TITLE);

        txtUserId = findViewById(R.id.txt_userId);
        txtUserName = findViewById(R.id.txt_userName);
        txtUserPwd = findViewById(R.id.txt_userPassword);
        txtConfirmPWD = findViewById(R.id.txt_confirmPWD);
        txtUserMobile = findViewById(R.id.txt_userMobile);
        txtOpenBalance = findViewById(R.id.txt_openBalance);
        txtUserPostFees = findViewById(R.id.txt_userpostFees);
        btnReset = findViewById(R.id.btn_reset);
        btnSave = findViewById(R.id.btn_post);


        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
                // Validation runs first, so the confirmation dialog opens only when every check
                // passes, and nothing is posted until the user answers Yes.
                if (isDataCorrect()) {
                    ConfirmPostAlert(TITLE);
                }
            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnReset_OnClick();
            }
        });
        //Button Back Click
        ImageButton btnback = toolbar.findViewById(R.id.btn_back);
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Shows the sender's current balance from WebAPIAsync.USERBAL; OnWebPostResult rewrites
        // this label after a successful add.
        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
        setControlStatus(true);
    }

    /**
     * Restores the defaults (opening balance "1000", fees "0") and enables the inputs and Save for
     * the next user, then focuses the user ID field with the keyboard shown.
     */
    private void btnReset_OnClick() {
        setControlStatus(true);
        txtUserId.setText("");
        txtUserPwd.setText("");
        txtUserName.setText("");
        txtConfirmPWD.setText("");
        txtUserMobile.setText("");
        txtOpenBalance.setText("1000");
        txtUserPostFees.setText("0");
        txtUserId.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(txtUserId, 0);
    }

    /**
     * Checks the form top to bottom and stops at the first failure, showing an error dialog and
     * usually focusing the field at fault. Returns true only when all checks pass.
     */
    private boolean isDataCorrect() {
        String _userid = txtUserId.getText().toString();
        String _balance = txtOpenBalance.getText().toString();
        if (_balance.trim().equals("")) {
            _balance = "0";
        }
        String _mobile = txtUserMobile.getText().toString();
        String _fees = txtUserPostFees.getText().toString();
        // A blank fee is written back as "0". A fee above 100 is written back as "100", and
        // ConfirmPostAlert reads the field text, so a fee of 150 is posted as 100.
        txtUserPostFees.setText(_fees.equals("") ? "0" : _fees);
        _fees = _fees.equals("") ? "0" : _fees;
        double _dblfees = _fees.equals("") ? 0 : Double.parseDouble(_fees);
        _balance = _balance.equals("") ? "0" : _balance;
        // Fees are capped at 100
        txtUserPostFees.setText(_dblfees > 100 ? "100" : _fees);
        String _pwd = txtUserPwd.getText().toString();
        String _confirm = txtConfirmPWD.getText().toString();
        DBHelper dbhelper = new DBHelper(ctx);
        // The minimum opening balance comes from the local service settings, with "500" as the
        // fallback when none is stored. It is parsed as a number below and also replaces XXXX in
        // the error text.
        String minimums = dbhelper.GetServiceMinmums("MinimumNewUserStartingBalance","500");

        // Order of checks: the ID must be non-empty with no spaces, the name at least 8
        // characters, the password 8 to 50 characters and equal to its confirmation, and the
        // mobile at least 9 characters; the balance range comes last.
        if ((_userid.length() == 0) || (_userid.contains(" "))) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_incorrect_userid), ctx.getResources().getString(R.string.act_error));
            txtUserId.requestFocus();
            return false;
        } else if (txtUserName.getText().toString().length() < 8) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_incorrect_name), ctx.getResources().getString(R.string.act_error));
            txtUserName.requestFocus();
            return false;
        } else if (_pwd.length() < 8) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_small_password), ctx.getResources().getString(R.string.act_error));
            txtUserPwd.requestFocus();
            return false;
        } else if (_pwd.length() > 50) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_large_password), ctx.getResources().getString(R.string.act_error));
            return false;
        } else if (!_pwd.equals(_confirm)) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_passworderror), ctx.getResources().getString(R.string.act_error));
            txtUserPwd.requestFocus();
            return false;
        } else if (_mobile.length() < 9) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_error));
            txtUserMobile.requestFocus();
            return false;
        }else if (Double.parseDouble(_balance) < Double.parseDouble(minimums)) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_incorrect_opnBal).replace("XXXX",minimums), ctx.getResources().getString(R.string.act_error));
            return false;
        }else if (Double.parseDouble(_balance) > Double.parseDouble(WebAPIAsync.USERBAL.replace(",",""))) {
            WebAPIAsync.showAlertDialog(ctx,ctx.getResources().getString(R.string.act_wrong_balance) , ctx.getResources().getString(R.string.act_fail));
            return false;
        }else
            return true;
    }

    @Override
    public void OnWebPostFail() {
        progress.dismiss();
        setControlStatus(true);
        Toast.makeText(ctx, ctx.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
    }

    /**
     * After the progress dialog closes, a reply whose name does not match the configured service
     * plus "Response" (compared case-insensitively) is ignored.
     */
    @Override
    public void OnWebPostResult(String responseName, String results) {
        progress.dismiss();
        String[] aryresult = results.split(ctx.getResources().getString(R.string.smstext_parser));
        String MethodResponseName = (App.iService + "Response").toUpperCase();
        if (responseName.toUpperCase().equals(MethodResponseName)) {
            if (aryresult[0].toUpperCase().equals("OK")) {
                // On a successful add, the third field is the current user's new balance. Save
                // stays disabled so the same user is not posted twice; Reset starts the next one.
                // The cached user list is dropped, so the next user picker loads the new user.
                if (aryresult[1].toUpperCase().equals("AddUser".toUpperCase())) {
                    WebAPIAsync.USERBAL = aryresult[2];
                    WebAPIAsync.USERS = null;
                    txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc), ctx.getResources().getString(R.string.act_succes));
                    btnSave.setEnabled(false);
                }
            } else {
                // A failure reply with at least three fields is shown as "(second field): third
                // field"; a shorter reply is shown as received. The form is then re-enabled so the
                // user can correct it and retry.
                if (aryresult.length >= 3) {
                    WebAPIAsync.showAlertDialog(ctx, "(" + aryresult[1] + "):" + " " + aryresult[2], ctx.getResources().getString(R.string.act_fail));
                } else {
                    WebAPIAsync.showAlertDialog(ctx, results, ctx.getResources().getString(R.string.act_fail));
                }
                setControlStatus(true);
            }
        }
    }

    /**
     * Builds the four-element argument array for WebAPIAsync: the service name, then UserID,
     * UserToken and OperationToken entries, each label joined to its value by a semicolon. The
     * *SEQUNCE* placeholder in the web token is replaced with a fresh WebAPIAsync.SEQ() value
     * before both tokens are encrypted with WebAPIAsync.ENCKEY.
     */
    public void postNewUser(String userID, String webToken, String actionToken) {
        String smsArray[] = new String[4];
        smsArray[0] = App.iService;
        smsArray[1] = "UserID;" + userID;
        webToken = webToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        try {
            smsArray[2] = "UserToken;" + Crypto.Encrypt(webToken, WebAPIAsync.ENCKEY);
            smsArray[3] = "OperationToken;" + Crypto.Encrypt(actionToken, WebAPIAsync.ENCKEY);
            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = smsArray[0];
            postAsync.execute(smsArray);
        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * The Yes/No handler is registered with iDialog.OnSelect before the question is shown, so the
     * answer reaches it. The method argument is used only in the question text.
     */
    private void ConfirmPostAlert(final String method) {
        iDialog.OnSelect(new DialogListener() {
            @Override
            public void OnSelected(boolean type) {
                if (type) {
                    // WebAPIAsync.CONTEXT is pointed at this activity, and the form is disabled
                    // with the progress dialog shown before the request, so Save cannot be pressed
                    // again while the post is in flight.
                    WebAPIAsync.CONTEXT = ctx;
                    setControlStatus(false);
                    StartWatingProgress();

                    String splitter = ctx.getResources().getString(R.string.smstext_parser);
                    // The web token has four splitter-separated fields: the stored password, the
                    // sequence placeholder, the AddUser operation name and the device ESN.
                    String webApiToken = WebAPIAsync.USERPWD +
                            splitter + "*SEQUNCE*" + splitter + "AddUser" + splitter + Crypto.getDeviceESN(ctx);
                    // The operation token has seven fields in this order: ID, name, password,
                    // mobile, the fee value twice, then the opening balance.
                    String OPToken = txtUserId.getText().toString() + splitter + txtUserName.getText().toString() +
                            splitter + txtUserPwd.getText().toString() + splitter +
                            txtUserMobile.getText().toString() + splitter +
                            txtUserPostFees.getText().toString() +
                            splitter + txtUserPostFees.getText().toString() +
                            splitter + txtOpenBalance.getText().toString();
                    postNewUser(WebAPIAsync.USERID, webApiToken, OPToken);
                } else {
                    // Answering No keeps the form editable.
                    setControlStatus(true);
                }
            }
        });
        iDialog.showQuestionDialog(ctx,
                ctx.getResources().getString(R.string.act_smsAlertMessage) + " " + method + ctx.getResources().getString(R.string.act_qMark),
                ctx.getResources().getString(R.string.act_warning),
                ctx.getResources().getString(R.string.act_yes),
                ctx.getResources().getString(R.string.act_no)
        );
    }

    /**
     * Enables or disables every input and Save together. Reset and Back are not touched, so Reset
     * stays usable after a successful add leaves Save disabled.
     */
    private void setControlStatus(boolean controlStatus) {
        txtUserId.setEnabled(controlStatus);
        txtUserName.setEnabled(controlStatus);
        txtUserPwd.setEnabled(controlStatus);
        txtConfirmPWD.setEnabled(controlStatus);
        txtUserMobile.setEnabled(controlStatus);
        txtOpenBalance.setEnabled(controlStatus);
        txtUserPostFees.setEnabled(controlStatus);
        btnSave.setEnabled(controlStatus);
    }

    /**
     * The dialog theme id is read from a string resource as an integer. The dialog cannot be
     * cancelled, and both web callbacks dismiss it, so they rely on this method having run before
     * the post starts.
     */
    private void StartWatingProgress() {
        int n = Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style));

        progress = new ProgressDialog(ctx, n);
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }
}

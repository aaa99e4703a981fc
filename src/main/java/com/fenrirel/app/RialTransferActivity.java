/*
 * Runs a screen that sends a rial balance transfer to a nine-digit mobile number starting with 7.
 * The user first enters or picks the number, which unlocks the amount field, then picks a number
 * type with a radio button and presses transfer. doTransfer validates the input, ConfirmPostAlert
 * shows the costs and asks for confirmation, and postPaymentYTC encrypts the request and sends it
 * through WebAPIAsync. The reply comes back to OnWebPostResult. setControlStatus switches the
 * controls between the phone-entry, amount-entry and pending stages, and the static
 * WebAPIAsync.USERBAL holds the balance that is checked, shown and updated.
 */
package com.fenrirel.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.DialogListener;
import com.valvino.lib.SpelNumber;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.iDialogView;

public class RialTransferActivity extends BaseActivity implements WebListener {


    private Context ctx;
    private Button  btnTransfer, btnReset;
    private ImageButton btnContact, btnCopy;
    private EditText txtPhone, txtAmount;
    private TextView txtAmountText, txtSubcriberName;
    /**
     * Static, so every instance shares it. It is shown as the screen title, passed to
     * SearchActivity and stored in the operation record after a successful payment.
     */
    public static String TITLE = "";

    private RadioGroup radioGroup;
    private RadioButton rdoYMBNum, rdoRialNum, rdoSabaNet;
    private DBHelper DB;
    /**
     * "0" means no number type is chosen yet and blocks doTransfer. The radio buttons set it to
     * "13" or "12", which picks the minimum-amount setting.
     */
    private String MobileType = "0";

    private String[] ServiceList;
    /**
     * selectedServiceIndex and ServiceList are never read or written by the methods of this class.
     */
    private int selectedServiceIndex = 0;
    private ProgressDialog progress;
    private WebAPIAsync postAsync;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rial_transfer);

        ctx = this;
        DB = new DBHelper(ctx);
        TextView txtTitle = (TextView) findViewById(R.id.title_text);
        txtTitle.setText(TITLE);

        txtPhone = (EditText) findViewById(R.id.txt_phone_no);
        txtAmount = (EditText) findViewById(R.id.txt_amount);

        txtAmountText =(TextView) findViewById(R.id.lbl_amounttext);

        btnTransfer = (Button) findViewById(R.id.btn_transfer);
        btnReset = (Button) findViewById(R.id.btn_reset);
        btnContact = (ImageButton) findViewById(R.id.btn_load_contacts);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnReset_OnClick();

            }
        });

        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current title text as an argument, but loadContactActivity does not
                // use it; it shows a loading title from resources instead.
                loadContactActivity(txtTitle.getText().toString());
            }
        });

        btnCopy =(ImageButton) findViewById(R.id.btn_copy);

        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone field is disabled only after a full number has been accepted, so
                // copying is offered only for a confirmed number. The button is disabled when
                // CopyText returns true.
                if (!txtPhone.isEnabled()) {
                    btnCopy.setEnabled(WebAPIAsync.CopyText(ctx, txtPhone)==false);
                }

            }
        });


        btnTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebAPIAsync.HideSoftKeyboard((Activity) ctx);
                doTransfer();
            }
        });

        radioGroup = (RadioGroup) findViewById(R.id.radio_Group);
        rdoYMBNum = (RadioButton) findViewById(R.id.rdo_ymb_num);
        rdoYMBNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobileType = "13";
                // The hint shows the minimum amount for this type, read from DB with a default of
                // "100". The default applies when no stored value is returned, and doTransfer
                // checks against the same minimum.
                txtAmount.setHint(ctx.getResources().getString(R.string.lyt_transfer_amount_title)
                        .replace("XXXX", DB.GetServiceMinmums("MinmumRialMobBalTranAmount", "100")).replace("YYYY", ctx.getResources().getString(R.string.act_rial)));
            }
        });

        rdoRialNum = (RadioButton) findViewById(R.id.rdo_rial_num);
        rdoRialNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobileType = "12";
                // Same as above, but uses the dealer minimum key with a default of "1000".
                txtAmount.setHint(ctx.getResources().getString(R.string.lyt_transfer_amount_title)
                        .replace("XXXX", DB.GetServiceMinmums("MinmumRialMobDealerBalTranAmount", "1000")).replace("YYYY", ctx.getResources().getString(R.string.act_rial)));
            }
        });
        // toolbar and txtBalance are not declared in this class, so they must come from
        // BaseActivity.
        ImageButton iBtnBack = (ImageButton) toolbar.findViewById(R.id.btn_back);
        iBtnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        txtSubcriberName = (TextView) findViewById(R.id.txt_subscriber_name);
        txtAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the typed amount in words. Input that does not parse as a double, such as
                // "1.2.3", throws NumberFormatException and clears the label instead.
                if (s != null && !s.equals("") && s.length() != 0) {
                    try {
                        txtAmountText.setText(SpelNumber.NumToStr(Double.parseDouble(s.toString())));
                    } catch (NumberFormatException e) {
                        txtAmountText.setText("");
                    }
                } else {
                    txtAmountText.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        txtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && !s.equals("") && s.length() != 0) {

                    // checkNum may call setText on this same field, which fires this listener
                    // again with the corrected text.
                    checkNum(s.toString());
                    // A complete number is nine digits. The commas are removed from the balance
                    // before parsing, so "1,250" becomes 1250. The number is accepted only when
                    // that balance is at least 10.
                    if (s.length() == 9) {
                        txtSubcriberName.setText(DataHelper.getContactName(ctx, s.toString()));
                        if (Double.parseDouble(WebAPIAsync.USERBAL.replace(",", "")) >= 10) {
                            startQuery();
                        } else {

                            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
                        }
                    }
                } else {
                    checkNum("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        SearchActivity.OnSelectedItem(new SelectItemListener() {
            @Override
            public void OnSelectedItem(ContactItem item) {
                // Removes spaces, dashes and brackets from the contact's phone. A number with an
                // international prefix keeps only its last nine digits, so "+967771234567" becomes
                // "771234567". Other numbers are passed to the field as they are, and checkNum and
                // isCorrectPhone then filter them.
                String contactNum = item.getDefaultPhone().replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                if (contactNum.startsWith("00967") || contactNum.startsWith("967") || contactNum.startsWith("+967")) {
                    contactNum = contactNum.substring(contactNum.length() - 9, contactNum.length());
                    txtPhone.setText(contactNum);
                } else {
                    txtPhone.setText(contactNum);
                }

                // Set after setText, so the contact's own name replaces any name the phone
                // listener looked up.
                txtSubcriberName.setText(item.getContactName());
            }
        });
        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title)+": ("+ WebAPIAsync.USERBAL+ ")");
        // Starts in the phone-entry stage: phone and contacts enabled, amount, transfer and copy
        // disabled.
        setControlStatus(true, false);
        WebAPIAsync.setAppFont(ctx, (TextView) findViewById(R.id.txt_note), "a1.ttf", 20);
        txtPhone.requestFocus();
    }

    // Keeps only numbers starting with 7 in the phone field
    private void checkNum(String s) {
        if (s.length() >= 2) {
            String string = s.substring(0, 2);
            if (!string.equals("77")) {

                if (s.startsWith("7")) {
                    // A whole 9-digit number (pasted or picked) stays as it is.
                    if (s.length() != 9) {
                        txtPhone.setText(s.substring(0, 1));
                        txtPhone.setSelection(1);
                    }
                } else {
                    txtPhone.setText("");
                }
            }
        } else {
            if (s.length() >= 1) {
                String string = s.substring(0, 1);
                if (!string.equals("7")) {

                    txtPhone.setText("");
                }
            }
        }
    }

    private void StartWatingProgress(String title) {
        // The dialog theme is stored as a numeric string resource, so an entry that is not numeric
        // would throw here. An empty title falls back to the sending label.
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(title.equals("") ? ctx.getResources().getString(R.string.act_sending_id) : title);
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * Shows a non-cancellable progress dialog, then polls SearchActivity.ISDONE every 10 ms on a
     * background thread. When it is set, the thread closes the dialog and opens SearchActivity
     * with its static type, title and number filters. FLAG_ACTIVITY_NEW_TASK is added to the
     * intent because it is started through ctx.
     */
    private void loadContactActivity(String title) {
        StartWatingProgress(ctx.getResources().getString(R.string.act_loadin_id));
        // Wait until the contacts are loaded, then open the search screen
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!SearchActivity.ISDONE) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                dismiss();
                SearchActivity.TYPE = 1;
                SearchActivity.TITLE = TITLE;
                SearchActivity.TYPE = 2;
                // The filters start with an empty entry and then cover the three forms of a number
                // starting 77: local, with "+" and with "00" before the country code.
                SearchActivity.FILTERVALUES = new String[]{"", "77%", "+96777%", "0096777%"};
                Intent intent = new Intent();
                intent = new Intent(ctx, SearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        });
        t.start();
    }

    /**
     * Safe to call before any dialog exists; otherwise it closes the most recently created one.
     */
    private void dismiss() {
        if (progress != null) {
            progress.dismiss();
        }
    }


    /**
     * Returns to the phone-entry stage. It clears the fields, MobileType and both radio buttons,
     * so the next transfer must pick a type again.
     */
    private void btnReset_OnClick() {
        setControlStatus(true, false);
        txtPhone.setText("");
        txtAmount.setText("");
        txtSubcriberName.setText("");
        MobileType = "0";
        rdoRialNum.setChecked(false);
        rdoYMBNum.setChecked(false);
        txtPhone.requestFocus();
    }

    /**
     * status1 controls the phone input and contact picker, and status2 controls the amount,
     * transfer and copy. The code uses three combinations: (true,false) for phone entry,
     * (false,true) for amount entry, and (false,false) while a payment request is pending.
     */
    private void setControlStatus(boolean status1, boolean status2) {

        txtPhone.setEnabled(status1);
        btnContact.setEnabled(status1);

        btnTransfer.setEnabled(status2);
        txtAmount.setEnabled(status2);
        btnCopy.setEnabled(status2);
    }

    /**
     * Moves to the amount stage for the accepted number. The phone field is locked and the amount
     * is cleared, so an earlier amount is never reused for a new number.
     */
    private void startQuery() {

        txtAmount.setText("");
        setControlStatus(false, true);
        txtAmount.requestFocus();
    }


    @Override
    public void OnWebPostSent(String result) {

    }

    @Override
    public void OnWebPostFail() {
        // A failed post only closes the dialog and shows a toast. The controls are not switched
        // back here.
        dismiss();
        Toast.makeText(ctx, ctx.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
    }

    @Override
    public void OnWebPostResult(String PostMethod, String result) {

        dismiss();
        // The reply is split on the same separator resource used to build the request.
        // String.split treats it as a regular expression. The first field must be "OK", compared
        // without regard to case.
        String respString = ctx.getResources().getString(R.string.smstext_parser);
        String[] words = result.split(respString);
        String Methodpayment = "DoPaymentYTCResponse".toUpperCase();
        String Methodcheck = "TransBal".toUpperCase();
        String Methodquery = "QueryBalanceResponse".toUpperCase();
        if (words[0].toUpperCase().equals("OK")) {

            if (PostMethod.toUpperCase().equals(Methodpayment)) {
                // The operation is recorded with the title, amount, phone and status "1", and the
                // new balance comes from the second field. Because btnReset_OnClick runs
                // afterwards, the amount and phone are saved before they are cleared.
                new DBHelper(ctx).InsertOper(new String[]{TITLE, txtAmount.getText().toString(), txtPhone.getText().toString(), "1"});
                txtAmount.setText("");
                setControlStatus(false, true);
                WebAPIAsync.USERBAL = words[1];
                txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title)+": ("+ WebAPIAsync.USERBAL+ ")");
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc), ctx.getResources().getString(R.string.act_succes));
                btnReset_OnClick();

            } else if (PostMethod.toUpperCase().equals(Methodquery)) {

                // For a balance query, the sixth field fills the subscriber name only if no name
                // has been set yet.
                if (words.length > 5 && txtSubcriberName.getText().toString().equals("")) {

                    txtSubcriberName.setText(words[5]);
                }

            }


        } else {
            // An error reply with at least three fields is shown as "(code): message" from fields
            // 1 and 2. Otherwise the raw result is shown. Either way the amount stage is enabled
            // again so the user can retry.
            if (words.length >= 3) {
                WebAPIAsync.showAlertDialog(ctx, "(" + words[1] + "): " + words[2], ctx.getResources().getString(R.string.act_fail));
            } else {

                WebAPIAsync.showAlertDialog(ctx, result, ctx.getResources().getString(R.string.act_fail));
            }

            setControlStatus(false, true);
        }
    }

    /**
     * Looks up the channel for the number's two-digit prefix, for example "77" for "771234567". It
     * takes the first matching row's channel column and falls back to the app name when no row is
     * found. The cursor is closed on both paths.
     */
    private String getChannel(String number) {
        String cchannel = ctx.getResources().getString(R.string.app_name);
        Cursor c = DB.getActiveSettings(number.substring(0, 2));
        if (c != null && c.getCount() > 0 && c.moveToNext()) {

            cchannel = c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.i_channel)));
        }

        if (c != null) {
            c.close();
        }
        return cchannel;

    }


    private void ConfirmPostAlert(final String postData, String title) {

        // costs[0] and costs[1] come from CostMan for service "38". When they differ, the dialog
        // gets six values, including the absolute difference: costs "1000" and "1050" give "50.0".
        // When they are equal, it gets five values, with the typed amount shown twice.
        String[] costs = CostMan.GetCost(ctx, txtAmount.getText().toString(), "38");
        String[] datas = (costs[1].equals(costs[0])) == false ? new String[]{TITLE, txtPhone.getText().toString(), costs[1], String.valueOf(Math.abs(Double.parseDouble(costs[1]) - Double.parseDouble(costs[0]))), costs[0], getChannel(txtPhone.getText().toString())}
                : new String[]{TITLE, txtPhone.getText().toString(), txtAmount.getText().toString(), txtAmount.getText().toString(), getChannel(txtPhone.getText().toString())};
        String[] labels = new String[]{ctx.getResources().getString(R.string.act_rial), ctx.getResources().getString(R.string.act_rial)};


        // Confirming disables every control and sends the prepared data. Cancelling returns to the
        // amount stage. The listener is registered before showQuestionDialog opens the dialog.
        iDialogView.OnSelect(new DialogListener() {
            @Override
            public void OnSelected(boolean result) {
                if (result == true) {


                    WebAPIAsync.CONTEXT = ctx;
                    setControlStatus(false, false);
                    String respString = ctx.getResources().getString(R.string.smstext_parser);
                    postPaymentYTC(WebAPIAsync.USERID, postData);
                } else {
                    setControlStatus(false, true);
                }
            }
        });
        iDialogView.showQuestionDialog(ctx, datas, labels, ctx.getResources().getString(R.string.act_warning), ctx.getResources().getString(R.string.act_continue), ctx.getResources().getString(R.string.act_cancel));

    }

    /**
     * Accepts only nine-character numbers that start with "7" and are not "777777777". Every
     * failure shows the same wrong-phone warning and returns false.
     */
    private boolean isCorrectPhone() {
        WebAPIAsync.HideSoftKeyboard(this);
        //hide keyboard
        boolean haveInfo = true;
        String phoneNum = txtPhone.getText().toString();
        String errmessage = "";
        if (phoneNum.isEmpty() || phoneNum.trim().equals("")) {

            haveInfo = false;
            errmessage = ctx.getResources().getString(R.string.act_wrong_phone);
            WebAPIAsync.showAlertDialog(ctx, errmessage, ctx.getResources().getString(R.string.act_warning));

        } else {
            if (phoneNum.length() != 9) {
                haveInfo = false;
                errmessage = ctx.getResources().getString(R.string.act_wrong_phone);
                WebAPIAsync.showAlertDialog(ctx, errmessage, ctx.getResources().getString(R.string.act_warning));

            } else {
                String mSub = phoneNum.substring(0, 1);

                if (!mSub.equals("7") || phoneNum.equals("777777777")) {
                    haveInfo = false;
                    errmessage = ctx.getResources().getString(R.string.act_wrong_phone);
                    WebAPIAsync.showAlertDialog(ctx, errmessage, ctx.getResources().getString(R.string.act_warning));

                }
            }
        }
        return haveInfo;
    }

    public void postQueryBalance(String sUser, String postData) {
        // Only runs when WebAPIAsync.isPermitted(ctx, 1) allows it. It builds the same three-part
        // request as postPaymentYTC, but for "QueryBalance" and without a progress dialog. The
        // reply is handled by the QueryBalanceResponse branch of OnWebPostResult.
        if (WebAPIAsync.isPermitted(ctx, 1)) {

            String[] task_parameters = new String[3];
            // Set First Value "Method"
            task_parameters[0] = "QueryBalance";
            // Set Second Value (UserID)
            task_parameters[1] = "UserID;" + sUser;
            // The *SEQUNCE* placeholder is replaced with a fresh WebAPIAsync.SEQ() value just
            // before encryption, so each send carries its own sequence number.
            postData = postData.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));

            try {
                String encString = Crypto.Encrypt(postData, WebAPIAsync.ENCKEY);
                task_parameters[2] = "UserToken;" + encString;
                postAsync = new WebAPIAsync(this);
                postAsync.PostMethod = task_parameters[0];
                postAsync.execute(task_parameters);


            } catch (Exception ex) {
                ex.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        }

    }


    /**
     * Checks run in order: a number type is chosen, the phone is valid, the amount is not empty,
     * the balance is enough, and the amount meets the minimum. The balance and minimum checks are
     * skipped when isLocalPay is true. For example, a balance of "500" with an amount of 800 gives
     * -300 and is refused, and an amount of 50 against a minimum of "100" shows the alert with 100
     * filled in.
     */
    private void doTransfer() {
        if (MobileType.equals("0")) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_num_type_incorrect), ctx.getResources().getString(R.string.act_warning));
            return;
        }
        if (isCorrectPhone()) {
            String amount = txtAmount.getText().toString();
            if (amount.isEmpty() || amount.trim().equals("")) {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_amount), ctx.getResources().getString(R.string.act_warning));

            } else {

                String minmum = "";


                if (MobileType.equals("13")) {
                    minmum = DB.GetServiceMinmums("MinmumRialMobBalTranAmount", "100");

                } else if (MobileType.equals("12")) {
                    minmum = DB.GetServiceMinmums("MinmumRialMobDealerBalTranAmount", "1000");

                }

                // Parsing runs outside the try block below, so an amount that is not numeric
                // throws here instead of showing an alert.
                double amountValue = Double.parseDouble(amount);
                if ((Double.parseDouble(WebAPIAsync.USERBAL.replace(",", "")) - amountValue) < 0 && !isLocalPay()) {

                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
                } else if (amountValue < (Double.parseDouble(minmum)) && isLocalPay() == false) {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_transfer_alert).replace("XXXX", minmum), ctx.getResources().getString(R.string.act_warning));

                } else {
                    try {
                        String respString = ctx.getResources().getString(R.string.smstext_parser);
                        // The request fields are, in order: the password, a sequence placeholder,
                        // the phone, the amount, the operation code "RMBT" and the device ESN,
                        // joined with the parser separator. Exceptions while building it, such as
                        // from reading the ESN, show the send-failure alert.
                        ConfirmPostAlert(WebAPIAsync.USERPWD

                                + respString + "*SEQUNCE*"
                                + respString + txtPhone.getText().toString()
                                + respString + amount
                                + respString + "RMBT"
                                + respString + Crypto.getDeviceESN(ctx), TITLE);
                    } catch (Exception ex) {
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                        ex.printStackTrace();
                    }
                }
            }
        }
    }


    public void postPaymentYTC(String sUser, String postData) {
        // CheckPaySettings always returns false, so the payment is always sent.
        if (!CheckPaySettings(txtPhone.getText().toString(), txtAmount.getText().toString()))
        {
            // The dialog is shown before sending. OnWebPostResult or OnWebPostFail closes it, and
            // the catch block below closes it if encryption fails.
            StartWatingProgress();
            String[] task_parameters = new String[3];
            // Set First Value "Method"
            task_parameters[0] = "DoPaymentYTC";
            // Set Second Value (UserID)
            task_parameters[1] = "UserID;" + sUser;
            postData = postData.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
            try {
                String encString = Crypto.Encrypt(postData, WebAPIAsync.ENCKEY);
                task_parameters[2] = "UserToken;" + encString;
                postAsync = new WebAPIAsync(this);
                postAsync.PostMethod = task_parameters[0];
                postAsync.execute(task_parameters);

            } catch (Exception ex) {
                ex.printStackTrace();
                dismiss();
                // On an encryption failure, the amount stage is enabled again so the user can
                // retry instead of being left with every control disabled.
                setControlStatus(false, true);
                WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        }
    }

    /**
     * Same as the titled version, but always uses the sending title.
     */
    private void StartWatingProgress() {
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * Returns true when getActiveSettings with "12" and "13" returns at least one row. A true
     * result lets doTransfer skip the balance and minimum checks.
     */
    private boolean isLocalPay() {
        boolean mResult = false;

        Cursor c = DB.getActiveSettings("12", "13");
        if (c != null && c.getCount() > 0) {
            if(c.moveToNext())
            {
                mResult = true;
            }
        }
        if (c != null) {
            c.close();
        }
        return mResult;
    }


    /**
     * Always returns false, regardless of the phone number and amount.
     */
    private boolean CheckPaySettings(String phoneNumber, String amount) {
        boolean mResult = false;
        return mResult;
    }


}

/*
 * Runs a two-step water or electricity bill payment screen: the user enters a service number and
 * picks an area, queries it, then enters an amount and pays. PAYTYPE is set before launch and
 * picks the service id, area type and cost transaction id in onCreate. The query and the payment
 * each build a separator-joined token with a *SEQUNCE* placeholder, show the shared progress
 * dialog, then encrypt the token and post it through WebAPIAsync. The reply arrives in
 * OnWebPostResult, which tells the two apart by post method name. setControlStatus moves the form
 * between the query, payment and busy states.
 */
package com.fenrirel.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvino.lib.Crypto;
import com.valvino.lib.DialogListener;
import com.valvino.lib.SpelNumber;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.iDialog;
import com.valvino.lib.iDialogView;

public class SrvPaymentActivity extends BaseActivity implements WebListener {

    /**
     * Area rows from the local database for the current service type; the text before the first
     * tab of a row is its area id, which goes into both tokens.
     */
    String[] AriaList;
    /**
     * Created anew by StartWatingProgress for each request and dismissed by the reply, failure and
     * permission paths, so it is null until the first request starts.
     */
    ProgressDialog progress;

    public static  String TITLE;
    /**
     * Set by the launching code before start; onCreate calls equals on it, so it must not be null
     * when the screen is created.
     */
    public static String PAYTYPE;
    public static boolean isActive;
    /**
     * Points at the most recently created instance; resource lookups, dialogs and database helpers
     * here all go through it.
     */
    public static Context ctx;
    /**
     * Service number field; isCorrectPhone checks only that it is non-blank and at least three
     * characters long.
     */
    private EditText txtPhoneNo;
    private EditText txtAmount;

    private TextView txtTitle;
    private TextView txtData2;
    private TextView txtData3;
    private TextView txtAmountText;
    private TextView txtTitle2;

    private WebAPIAsync postAsync;

    private Button btnReset;
    private Button btnQuery;
    private Button btnPayment;
    private Spinner esprAria;

    /**
     * Filled in onCreate from PAYTYPE. ServiceId goes into both tokens and picks the minimum
     * amount and the fallback label, ServiceType filters the area list, and TransId is passed to
     * CostMan.GetCost. For any PAYTYPE other than "5" or "6", ServiceType stays empty and TransId
     * stays "0".
     */
    private String ServiceId = "";
    private String ServiceType = "";
    /**
     * Position of the selected area in AriaList, updated by the spinner listener; it starts at 0,
     * the first row.
     */
    private int AriaIndex = 0;
    String TransId = "0";


    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_srvpayment);

        ctx = this;
        txtTitle = (TextView) toolbar.findViewById(R.id.title_text);
        esprAria = (Spinner) findViewById(R.id.spnr_aria);
        txtData2 = (TextView) findViewById(R.id.lbl_data2);
        txtData3 = (TextView) findViewById(R.id.lbl_data3);
        txtTitle2 = (TextView) findViewById(R.id.lbl_title2);
        txtAmountText = (TextView) findViewById(R.id.lbl_amounttext);

        btnReset = (Button) findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                btnReset_OnClick();
            }
        });
        btnQuery = (Button) findViewById(R.id.btn_query);
        btnQuery.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                startQuery();
            }
        });
        btnPayment = (Button) findViewById(R.id.btn_payment);
        btnPayment.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                btnPayment_OnClick();
            }
        });

        txtPhoneNo = (EditText) findViewById(R.id.txt_phoneno);
        txtAmount = (EditText) findViewById(R.id.txt_amount);
        txtTitle.setText(TITLE);
        // PAYTYPE "5" selects water (service 004, type W, cost id 14) and "6" selects electricity
        // (service 003, type E, cost id 13), matching the minimum-amount keys used in
        // btnPayment_OnClick.
        if (PAYTYPE.equals("5")) {
            ServiceId = "004";
            ServiceType = "W";
            TransId = "14";
        } else if (PAYTYPE.equals("6")) {
            ServiceId = "003";
            ServiceType = "E";
            TransId = "13";
        } else
            ServiceId = "";

        txtAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty input clears the spelled-out amount. Otherwise the text is parsed as a
                // double; text that does not parse, such as a lone ".", also clears it.
                if (s == null || s.equals("") || s.length() == 0) {
                    txtAmountText.setText("");
                } else {
                    try {
                        txtAmountText.setText(SpelNumber.NumToStr(Double.parseDouble(s.toString())));
                    } catch (NumberFormatException e) {
                        txtAmountText.setText("");
                    }
                }
            }
        });
        ImageButton btn = (ImageButton) toolbar.findViewById(R.id.btn_back);
        btn.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must run after ServiceType is set above, because the area list is filtered by it.
        loadAria();
        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
        // Starts in the query state: the number field and Query are enabled, and the amount field
        // and Pay are disabled.
        setControlStatus(true, false);
        InputMethodManager imgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(txtPhoneNo, 0);
        txtPhoneNo.requestFocus();

        txtPhoneNo.requestFocus();
    }

    /**
     * Runs the query on the UI thread after a short hop. A worker thread sleeps 1 ms, then posts
     * back through a Handler created here on the UI thread, so validation, dialogs and view reads
     * all happen on that thread. If validation fails, its own alert is shown and nothing is sent.
     */
    private void startQuery() {
        final Handler handler = new Handler();
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCorrectPhone()) {
                            try {
                                String AriaId = AriaList[AriaIndex].split("\t")[0];
                                // Query token fields in order: password, sequence placeholder,
                                // service number, service id, area id, device ESN. The payment
                                // token instead puts the amount and the area id before the service
                                // id.
                                String strToPost = WebAPIAsync.USERPWD + ctx.getResources().getString(R.string.smstext_parser)
                                        + "*SEQUNCE*" + ctx.getResources().getString(R.string.smstext_parser)
                                        + txtPhoneNo.getText().toString() + ctx.getResources().getString(R.string.smstext_parser)
                                        + ServiceId + ctx.getResources().getString(R.string.smstext_parser)
                                        + AriaId + ctx.getResources().getString(R.string.smstext_parser)
                                        + Crypto.getDeviceESN(ctx);
                                // The dialog must exist before postQueryBalance, whose permission
                                // and exception paths dismiss it.
                                StartWatingProgress();
                                postQueryBalance(WebAPIAsync.USERID, strToPost);
                            } catch (Exception ex) {
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
        th.start();
    }
    /**
     * Binds the area rows to the spinner and keeps AriaIndex in step with the selection; clearing
     * the selection leaves AriaIndex unchanged.
     */
    private void loadAria() {
        DBHelper dbh = new DBHelper(ctx);
        AriaList = dbh.GetAria(ServiceType);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, AriaList);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        esprAria.setAdapter(spinnerArrayAdapter);
        esprAria.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                AriaIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    private void ConfirmPostAlert1(final String strPost, final String Title) {
        DialogListener dlgList = new DialogListener() {
            @Override
            public void OnSelected(boolean result) {
                if (result) {
                    WebAPIAsync.CONTEXT = ctx;
                    setControlStatus(false, false);
                    StartWatingProgress();
                    postPaymentEW(WebAPIAsync.USERID, strPost);
                } else
                    setControlStatus(false, true);
            }
        };
        iDialog.OnSelect(dlgList);
        iDialog.showQuestionDialog(ctx, ctx.getResources().getString(R.string.act_smsAlertMessage) + " " + Title + ctx.getResources().getString(R.string.act_qMark),
                ctx.getResources().getString(R.string.act_warning), ctx.getResources().getString(R.string.act_yes), ctx.getResources().getString(R.string.act_no));
    }

    /**
     * Returns the channel column of the first active settings row for ServiceId, or the app name
     * when the cursor is null or empty. The loop breaks after one row, and a non-null cursor is
     * closed before returning.
     */
    private String getChannel() {
        DBHelper dbh = new DBHelper(ctx);
        Cursor crsr = dbh.getActiveSettings(ServiceId);
        String rslt = ctx.getResources().getString(R.string.app_name);
        if (crsr != null && crsr.getCount() > 0) {
            while (crsr.moveToNext()) {
                rslt = crsr.getString(crsr.getColumnIndex(ctx.getResources().getString(R.string.i_channel)));
                break;
            }
        }
        if (crsr != null)
            crsr.close();
        return rslt;
    }

    /**
     * Guards against a repeat payment. isFoundInDaily returns a non-empty reference when this
     * service number already has a daily entry of kind "1". In that case a non-cancelable yes/no
     * dialog must be answered before Conf runs, and No returns to the payment state without
     * sending. Otherwise Conf runs at once.
     */
    private void ConfirmPostAlert(final String strPost, final String Title) {
        DBHelper dbh = new DBHelper(ctx);
        String sRef = dbh.isFoundInDaily(txtPhoneNo.getText().toString(), "1", true);
        if (!sRef.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(ctx, R.style.AlertDialogPrivate), 0);
            builder.setTitle(ctx.getResources().getString(R.string.act_important_warning));
            builder.setMessage(ctx.getResources().getString(R.string.lyt_doublcate_alert) + ctx.getResources().getString(R.string.act_qMark));
            builder.setPositiveButton(ctx.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Conf(strPost);
                }
            });
            builder.setNegativeButton(ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setControlStatus(false, true);
                }
            });

            builder.create();
            builder.setCancelable(false);
            builder.show();
        } else
            Conf(strPost);
    }


    /**
     * Shows the fee confirmation. CostMan.GetCost returns two amounts for the entered amount and
     * TransId. When they differ, the dialog lists the title, the number, fees[1], their absolute
     * difference, fees[0] and the channel; for example, {"10000","10500"} shows 10500, 500.0 and
     * 10000. When they are equal, the entered amount appears twice instead. Continue sends the
     * payment in the busy state, and Cancel returns to the payment state.
     */
    private void Conf(final String strPost) {
        String[] fees = CostMan.GetCost(ctx, txtAmount.getText().toString(), TransId);
        String[] messages;
        if (!fees[1].equals(fees[0]))
            messages = new String[]{TITLE, txtPhoneNo.getText().toString(), fees[1],
                    String.valueOf(Math.abs(Double.parseDouble(fees[1]) - Double.parseDouble(fees[0]))), fees[0], getChannel()};
        else
            messages = new String[]{TITLE, txtPhoneNo.getText().toString(), txtAmount.getText().toString(), txtAmount.getText().toString(), getChannel()};

        String[] titles = new String[]{ctx.getResources().getString(R.string.act_rial), ctx.getResources().getString(R.string.act_rial)};

        DialogListener dlgList = new DialogListener() {
            @Override
            public void OnSelected(boolean result) {
                if (result) {
                    WebAPIAsync.CONTEXT = ctx;
                    setControlStatus(false, false);
                    StartWatingProgress();
                    postPaymentEW(WebAPIAsync.USERID, strPost);
                } else
                    setControlStatus(false, true);
            }
        };

        iDialogView.OnSelect(dlgList);
        iDialogView.showQuestionDialog(ctx, messages, titles, ctx.getResources().getString(R.string.act_warning),
                ctx.getResources().getString(R.string.act_continue), ctx.getResources().getString(R.string.act_cancel));
    }


    /**
     * Dismisses the waiting dialog and shows the generic send-failure alert; the control states
     * are not changed here.
     */
    @Override
    public void OnWebPostFail() {
        progress.dismiss();
        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
    }

    @Override
    public void OnWebPostSent(String postMethod) {
    }

    /**
     * Splits the reply on the same separator used to build the tokens, and the first field is the
     * status, compared case-insensitively with OK. The reply's post method carries a Response
     * suffix, so it is matched in upper case against QueryBalanceResponse or DoPaymentEWResponse.
     */
    @Override
    public void OnWebPostResult(String postMethod, String result) {
        progress.dismiss();
        String strTemp = ctx.getResources().getString(R.string.smstext_parser);
        String PSTPLabel = ctx.getResources().getString(R.string.act_serv_pstpid);
        String PREPLabel = ctx.getResources().getString(R.string.act_serv_prepid);
        String[] reslt = result.split(strTemp);
        String qmethod = "QueryBalanceResponse".toUpperCase();
        String PaymentMethod = "DoPaymentEWResponse".toUpperCase();
        if (reslt[0].toUpperCase().equals("OK")) {
            if (postMethod.toUpperCase().equals(qmethod)) {
                // For a query reply, field 1 is shown as the detail and field 2 is a type code:
                // "1" and "2" map to the two labels read above, and any other value maps to a
                // fallback label chosen by ServiceId.
                txtData2.setText(reslt[1]);
                if (reslt[2].equals("1")) {
                    txtData3.setText(PSTPLabel);
                    txtTitle2.setText(ctx.getResources().getString(R.string.lyt_query_title2));
                } else if (reslt[2].equals("2")) {
                    txtData3.setText(PREPLabel);
                    txtTitle2.setText(ctx.getResources().getString(R.string.lyt_query_title2));
                } else {
                    txtTitle2.setText(ctx.getResources().getString(R.string.lyt_query_title2));
                    txtData3.setText(ServiceId.equals("004") ? ctx.getResources().getString(R.string.lyt_serv_value1) : ctx.getResources().getString(R.string.lyt_serv_value2));
                }
                // A successful query opens the payment state and moves focus to the amount field.
                setControlStatus(false, true);
                txtAmount.requestFocus();
                txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
            } else if (postMethod.toUpperCase().equals(PaymentMethod)) {
                // For a payment reply, the payment is recorded in the daily list that
                // ConfirmPostAlert checks and in the operations log, and field 1 becomes the new
                // balance.
                DBHelper dbh = new DBHelper(ctx);
                dbh.isAddToDaily(txtPhoneNo.getText().toString(), "1", txtAmount.getText().toString());
                new DBHelper(ctx).InsertOper(new String[]{TITLE, txtAmount.getText().toString(), txtPhoneNo.getText().toString(), "1"});
                WebAPIAsync.USERBAL = reslt[1];
                txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                ShowSuccessAlert();
            }
        } else if (reslt.length >= 3) {
            WebAPIAsync.showAlertDialog(ctx, "(" + reslt[1] + "): " + reslt[2], ctx.getResources().getString(R.string.act_fail));
            setControlStatus(true, false);
        } else {
            WebAPIAsync.showAlertDialog(ctx, result, ctx.getResources().getString(R.string.act_fail));
            setControlStatus(true, false);
        }
    }

    /**
     * Reports success with the new balance. OK clears the amount and its spelled-out text but
     * keeps the service number and the query details.
     */
    private void ShowSuccessAlert() {
        DialogListener dlgList = new DialogListener() {
            @Override
            public void OnSelected(boolean result) {
                if (result) {
                    txtAmountText.setText("");
                    txtAmount.setText("");
                }
            }
        };
        iDialog.OnSelect(dlgList);
        iDialog.showQuestionDialog(ctx,
                ctx.getResources().getString(R.string.success_proc) + "\n" + ctx.getResources().getString(R.string.act_balace)
                        + " " + WebAPIAsync.USERBAL + " " + ctx.getResources().getString(R.string.act_rial),
                ctx.getResources().getString(R.string.act_succes), ctx.getResources().getString(R.string.act_ok), "");
    }

    /**
     * Builds a fresh non-cancelable dialog each time. The theme id is stored as a string resource
     * and parsed here, so that resource must hold an integer.
     */
    private void StartWatingProgress() {
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * Returns to the query state, clears the number, the amount and both detail labels, then
     * refocuses the number field with the keyboard shown.
     */
    private void btnReset_OnClick() {
        setControlStatus(true, false);
        txtPhoneNo.setText("");
        txtAmount.setText("");
        txtData2.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        txtData3.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        InputMethodManager imgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(txtPhoneNo, 0);
        txtPhoneNo.requestFocus();

    }

    /**
     * The first flag controls the number field and the Query button, and the second controls the
     * amount field and the Pay button. The calls use (true,false) for querying, (false,true) after
     * a query or a cancelled confirmation, and (false,false) while a payment is being sent.
     */
    private void setControlStatus(boolean btnQueryStatus, boolean btnPaymentStatus) {
        txtPhoneNo.setEnabled(btnQueryStatus);
        btnQuery.setEnabled(btnQueryStatus);
        btnPayment.setEnabled(btnPaymentStatus);
        txtAmount.setEnabled(btnPaymentStatus);
    }

    /**
     * The checks run in order, and each failure shows an alert and stops: number and area, amount
     * present, amount not above the balance, and amount not below the service minimum. Only after
     * all of these is the token built and the duplicate and fee confirmations shown.
     */
    private void btnPayment_OnClick() {
        if (!isCorrectPhone())
            return;
        if (CheckPaySettings(txtPhoneNo.getText().toString(), txtAmount.getText().toString())) {
            return;
        }
        String amount = txtAmount.getText().toString();
        if (amount.isEmpty() || amount.trim().equals("")) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_amount), ctx.getResources().getString(R.string.act_warning));
            return;
        }
        // The minimum is read from the database with "10" as the default; service 003 uses the
        // electric key and any other id uses the water key.
        String MinWater =  ServiceId.equals("003")?  new DBHelper(ctx).GetServiceMinmums("MinmumElectricCollectAmount","10"): new DBHelper(ctx).GetServiceMinmums("MinmumWaterCollectAmount","10");
        double currentAmount =  Double.parseDouble(amount);
        // The balance text may contain thousands separators. Removing the commas turns "1,250,000"
        // into 1250000, so an amount of 1300000 is rejected here.
        double currentBalance = Double.parseDouble(WebAPIAsync.USERBAL.replace(",",""));
        if (currentBalance - currentAmount < 0) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
            return;
        }

        if (currentAmount < Double.parseDouble(MinWater)){
            // The alert text contains an XXXX marker that is replaced with the minimum, for
            // example "10".
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_collect_alert).replace("XXXX",MinWater) , ctx.getResources().getString(R.string.act_warning));
            return;
        }

        try {
            String st = ctx.getResources().getString(R.string.smstext_parser);
            String AriaId = AriaList[AriaIndex].split("\t")[0];
            String sqnc = "*SEQUNCE*";
            // Payment token order: password, sequence placeholder, service number, amount, area
            // id, service id, device ESN. The placeholder is left in so postPaymentEW can fill it
            // at send time.
            String strToPost = WebAPIAsync.USERPWD + st + sqnc + st + txtPhoneNo.getText().toString() + st + amount + st + AriaId + st + ServiceId + st + Crypto.getDeviceESN(ctx);
            ConfirmPostAlert(strToPost, TITLE);
        } catch (Exception e) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
            e.printStackTrace();
        }

    }

    /**
     * Hides the keyboard first. It then requires a service number of at least three characters
     * that is not all blank, and a non-blank area id from the selected row; a row without a tab
     * counts as the id in full.
     */
    private boolean isCorrectPhone() {
        WebAPIAsync.HideSoftKeyboard(this);
        String number = txtPhoneNo.getText().toString();
        String AriaId = AriaList[AriaIndex].split("\t")[0];
        if (number.isEmpty() || number.trim().equals("") || number.length() < 3) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_service_no), ctx.getResources().getString(R.string.act_warning));
            return false;
        } else if (AriaId.isEmpty() || AriaId.trim().equals("")) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_aria), ctx.getResources().getString(R.string.act_warning));
            return false;
        } else
            return true;

    }

    /**
     * Sends nothing when WebAPIAsync.isPermitted refuses kind 1; in that case it only dismisses
     * the progress dialog. Otherwise the token is encrypted with ENCKEY and posted as UserToken
     * together with UserID, and PostMethod is set so the reply can be identified.
     */
    public void postQueryBalance(String mobileNo, String strToPost) {
        if (WebAPIAsync.isPermitted(ctx, 1)) {

            String[] strToSend = new String[3];
            strToSend[0] = "QueryBalance";
            strToSend[1] = "UserID;" + mobileNo;
            // fill in the sequence placeholder before encrypting the token
            strToPost = strToPost.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
            try {
                strToSend[2] = "UserToken;" + Crypto.Encrypt(strToPost, WebAPIAsync.ENCKEY);
                postAsync = new WebAPIAsync(this);
                postAsync.PostMethod = strToSend[0];
                postAsync.execute(strToSend);
            } catch (Exception ex) {
                ex.printStackTrace();
                progress.dismiss();
                WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        } else {
            progress.dismiss();
        }
    }

    /**
     * Uses the same send path as postQueryBalance but without the permission check. An encryption
     * or send error dismisses the progress dialog and restores the payment state so the user can
     * try again.
     */
    public void postPaymentEW(String mobileNo, String strToPost) {
        String[] strToSend = new String[3];
        strToSend[0] = "DoPaymentEW";
        strToSend[1] = "UserID;" + mobileNo;
        // strPost is a local reference, so the caller's string keeps its placeholder, and each
        // confirmed send gets a fresh sequence number.
        strToPost = strToPost.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        try {
            strToSend[2] = "UserToken;" + Crypto.Encrypt(strToPost, WebAPIAsync.ENCKEY);
            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = strToSend[0];
            postAsync.execute(strToSend);
        } catch (Exception ex) {
            ex.printStackTrace();
            progress.dismiss();
            setControlStatus(false, true);
            WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }
    private boolean CheckPaySettings(String mobileNo, String Amount) {
        return false;
    }
}

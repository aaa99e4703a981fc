/*
 * Runs a screen for sending a dealer payment to a 9-digit number that starts with 7, then offers a
 * printed receipt. Typing in the phone field drives the flow: the first digit goes to checkNum,
 * the first two go to getCarrier and setBackground, and the ninth starts startQuery. startQuery
 * reads a price and a minimum from DBHelper and unlocks the amount field. A payment then goes
 * through btnPayment_OnClick, ConfirmPostAlert, Conf and postPaymentYTC, and the answer comes back
 * to OnWebPostResult, which records it and can lead to DoPrint. setControlStatus switches between
 * the phone-entry, amount-entry and sending stages.
 */
package com.fenrirel.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valvino.lib.Crypto;
import com.valvino.lib.DialogListener;
import com.valvino.lib.SpelNumber;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.iDialog;
import com.valvino.lib.iDialogView;

/**
 * Implements WebListener so that each WebAPIAsync built with this activity reports its result or
 * failure to OnWebPostResult or OnWebPostFail.
 */
public class FawryActivity extends BaseActivity implements WebListener {

    private TextView txtTitle, txtSubcriberName, txtAmountText, txtCost;
    private ImageButton btnBack, loadButton, btnCopy;
    private RadioButton rdoDailer, rdoSupper;
    private RadioGroup radioGroup;
    private EditText txtPhoneNo, txtAmount;
    private Button btnClear, btnReset, btnPayment;
    private ProgressDialog progress;
    private WebAPIAsync postAsync;
    private DBHelper DB;


    /**
     * JMPRICE multiplies the typed amount into txtCost, and JMMINAMT is the lowest allowed amount;
     * both are loaded in startQuery and restored to "0" and "100" by reset. ServiceType goes into
     * the payment post, TransId is passed to CostMan.GetCost, and isPaidToday is taken from the
     * third field of a balance response.
     */
    private String JMPRICE = "0", JMMINAMT = "100", ServiceType = "", isPaidToday = "0", TransId = "0", Service_Name;
    /**
     * These statics are shared with listeners and callbacks; TITLE is only read here, for the
     * toolbar, the search screen and the confirmation dialog, while getCarrier writes CARRIER,
     * COLORLOGO and COLORTEXT.
     */
    public static String TITLE, CARRIER;
    public static Context ctx;
    public static int COLORLOGO, COLORTEXT;
    public static boolean isActive = false;

    @Override
    public void onStop() {
        // Cleared whenever the activity stops; this class never sets it back to true.
        isActive = false;
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires every listener and ends in the phone-entry stage, with the phone field enabled and
        // the amount field disabled.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fawry);

        // Assigned before anything else because the listeners, helpers and async callbacks below
        // all reach the activity through ctx.
        ctx = this;
        WebAPIAsync.loadLocale(ctx);
        // Cleared so a prefix left from an earlier visit to this screen does not colour the
        // toolbar.
        CARRIER = "";
        DB = new DBHelper(ctx);
        txtTitle = (TextView) toolbar.findViewById(R.id.title_text);
        txtAmountText = (TextView) findViewById(R.id.lbl_amounttext);
        txtCost = (TextView) findViewById(R.id.txt_cost);

        btnReset = (Button) findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnReset_OnClick();
            }
        });

        btnClear = (Button) findViewById(R.id.btn_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlocks only the amount side; the phone field stays locked, so the number
                // already queried is kept.
                txtAmount.setText("");
                txtAmount.setEnabled(true);
                btnPayment.setEnabled(true);
                btnCopy.setEnabled(true);

            }
        });
        btnPayment = (Button) findViewById(R.id.btn_payment);
        btnPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before validation so a second tap cannot start another request; later
                // failure and cancel paths turn it back on.
                btnPayment.setEnabled(false);
                btnPayment_OnClick();
            }
        });

        txtPhoneNo = (EditText) findViewById(R.id.txt_phoneno);
        txtPhoneNo.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // An empty field resets everything: checkNum("") does nothing on empty input, and
                // getCarrier("") restores the default colours and TransId.
                if (s == null || s.equals("") || s.length() == 0) {
                    checkNum("");
                    getCarrier("");
                } else {
                    // A first digit other than 7 is wiped by checkNum. The setText call fires this
                    // watcher again with empty text, which then resets the carrier.
                    if (s.length() == 1)
                        checkNum(s.toString());
                    // At exactly two digits the prefix is checked. For example, "79" is cut back
                    // to "7", while "77", "73" and "71" set the colours and TransId.
                    if (s.length() == 2)
                        getCarrier(s.toString());
                    // The length filter below caps input at 9 digits, so this branch fires when
                    // the number is complete.
                    if (s.length() == 9)
                        startQuery();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        // Default service type, the same value the rdoDailer button sets.
        ServiceType = "JD";

        InputFilter[] filters = new InputFilter[1];
        // Caps the field at 9 characters, which makes the length-9 check in the watcher the last
        // step of typing.
        filters[0] = new InputFilter.LengthFilter(9);
        txtPhoneNo.setFilters(filters);
        txtTitle.setText(TITLE);
        btnBack = (ImageButton) toolbar.findViewById(R.id.action_bar_refresh);
        txtSubcriberName = (TextView) findViewById(R.id.txt_subscriber_name);

        btnCopy = (ImageButton) findViewById(R.id.btn_copy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Copying works only once the phone field is locked, meaning startQuery has
                // accepted the number. The button is disabled when CopyText returns true.
                if (!txtPhoneNo.isEnabled()) {
                    boolean res = WebAPIAsync.CopyText(ctx, txtPhoneNo);
                    btnCopy.setEnabled(!res);
                }
            }


        });
        radioGroup = (RadioGroup) findViewById(R.id.radio_Group);

        rdoDailer = (RadioButton) findViewById(R.id.rdo_dialer);
        rdoDailer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // "JD" or "JS" is sent as the ServiceType field of the payment post built in
                // btnPayment_OnClick.
                ServiceType = "JD";


            }
        });
        rdoSupper = (RadioButton) findViewById(R.id.rdo_supper);
        rdoSupper.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ServiceType = "JS";

            }
        });
        txtAmount = (EditText) findViewById(R.id.txt_amount);
        txtAmount.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Recomputes the cost on every change as amount times JMPRICE. For example, "1000"
                // with JMPRICE "12" shows "12000.0" and its spelled-out form. Before a query,
                // JMPRICE is "0", so the cost is 0.0.
                if (s == null || s.equals("") || s.length() == 0) {
                    txtAmountText.setText("");
                    txtCost.setText("");
                } else {
                    double dCost = Double.parseDouble(s.toString()) * Double.parseDouble(JMPRICE);
                    String sCost = String.valueOf(dCost);

                    txtCost.setText(sCost);
                    txtAmountText.setText(SpelNumber.NumToStr(dCost));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        loadButton = (ImageButton) findViewById(R.id.btn_load_contacts);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so the search screen is not launched twice; it is enabled again by
                // reset or by setControlStatus(true, ...).
                loadButton.setEnabled(false);
                loadContactActivity(txtTitle.getText().toString());
            }
        });
        // When a contact is picked on the search screen, spaces, dashes and parentheses are
        // removed from its phone number. For example, "+967 77-123-4567" becomes "+967771234567".
        SearchActivity.OnSelectedItem(new SelectItemListener() {

            @Override
            public void OnSelectedItem(ContactItem contact) {
                String cName = contact.getContactName();
                String cPhone = contact.getDefaultPhone().replace(" ", "").replace("-", "").replace("(", "").replace(")", "");

                // Strip the international prefix, keeping the 9-digit local number
                if (cPhone.startsWith("00967") || cPhone.startsWith("967") || cPhone.startsWith("+967")) {
                    // Keeps the last 9 characters, so "+967771234567" becomes "771234567".
                    cPhone = cPhone.substring((cPhone.length() - 9), cPhone.length());
                }
                txtSubcriberName.setText(cName);
                txtPhoneNo.setText(cPhone);
                // Called directly because setText jumps straight to 9 characters: the watcher then
                // runs only its length-9 branch, never the two-digit carrier check.
                getCarrier(txtPhoneNo.getText().toString().substring(0, 2));

            }
        });
        ImageButton btnBack = (ImageButton) toolbar.findViewById(R.id.btn_back);
        // The toolbar back button closes this activity.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Shows the balance held in WebAPIAsync.USERBAL; OnWebPostResult refreshes it after each
        // successful response.
        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
        setControlStatus(true, false);
        new WebAPIAsync(this);
        // Sets the default colours, TransId and toolbar colour before any number is typed.
        getCarrier("");
        txtPhoneNo.requestFocus();
    }

    /**
     * Turns CARRIER into a TransId, a Service_Name and a toolbar colour. A string is first mapped
     * to an index, and the index then picks the values. Any other prefix, including an empty one,
     * gives TransId "0" and leaves Service_Name unchanged.
     */
    private void setBackground() {
        int i = -1;
        switch (CARRIER) {
            case "77":
                i = 0;
                break;
            case "73":
                i = 1;
                break;
            case "71":
                i = 2;
                break;
        }

        switch (i) {
            case 0:
                // The TransId chosen here is what Conf passes to CostMan.GetCost when working out
                // the cost to confirm.
                TransId = "32";
                Service_Name = ctx.getResources().getString(R.string.act_ymb_fwry_charge);
                toolbar.setBackgroundColor(ctx.getResources().getColor(R.color.yemen_mobile));
                break;
            case 1:
                TransId = "33";
                Service_Name = ctx.getResources().getString(R.string.act_mtn_fwry_charge);
                toolbar.setBackgroundColor(ctx.getResources().getColor(R.color.GoldenBar));
                break;
            case 2:
                TransId = "34";
                Service_Name = ctx.getResources().getString(R.string.act_sbf_fwry_charge);
                toolbar.setBackgroundColor(ctx.getResources().getColor(R.color.blue1));
                break;
            default:
                TransId = "0";
                toolbar.setBackgroundColor(ctx.getResources().getColor(R.color.appColor));
        }


    }

    /**
     * Launches the contact search from a background thread. The thread waits, checking every 10
     * ms, until SearchActivity.ISDONE is true, then fills SearchActivity's static settings and
     * starts it.
     */
    private void loadContactActivity(final String mTitle) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait until the search screen has finished any previous work
                while (!SearchActivity.ISDONE) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                SearchActivity.TYPE = 1;
                SearchActivity.TITLE = TITLE;

                // Filter patterns for the three accepted prefixes in local, "+" and "00" forms,
                // plus one empty entry.
                SearchActivity.FILTERVALUES = new String[]{"", "77%", "+96777%", "0096777%", "73%", "+96773%", "0096773%", "71%", "+96771%", "0096771%"};

                Intent intent = new Intent();
                intent = new Intent(ctx, SearchActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is added because the intent is started from this worker
                // thread through the shared ctx.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        });
        t.start();
    }

    private void startQuery() {
        // The Handler belongs to the thread that calls startQuery, which is the UI thread when
        // called from the text watcher. The posted block therefore runs there after the current
        // text change returns.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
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
                        // On an invalid number, isCorrectPhone has already shown an alert, and the
                        // phone field stays editable.
                        if (!isCorrectPhone()) {
                            return;
                        }
                        try {
                            // For each prefix, the service flag is checked first, with a default
                            // of false, so a missing flag blocks the query quietly. The price and
                            // minimum follow, with defaults "12" and "1000", and the hint's XXXX
                            // and YYYY are filled in. Then the phone is locked and the amount is
                            // unlocked.
                            if (txtPhoneNo.getText().toString().startsWith("77")) {
                                if (!DB.GetServiceAvailability("YemenMobileJomlaServiceAvailable", false)) {
                                    return;
                                }
                                JMPRICE = DB.GetServiceMinmums("YMSellPriceJomlaDealer", "12");
                                JMMINAMT = DB.GetServiceMinmums("MinmumYMJomlaDealerAmount", "1000");

                                txtAmount.setHint(ctx.getResources().getString(R.string.lyt_transfer_amount_title).replace("XXXX", JMMINAMT).replace("YYYY", ctx.getResources().getString(R.string.act_rial)));
                                setControlStatus(false, true);
                            } else if (txtPhoneNo.getText().toString().startsWith("73")) {
                                if (!DB.GetServiceAvailability("MTNJomlaServiceAvailable", false)) {
                                    return;
                                }
                                JMPRICE = DB.GetServiceMinmums("MTNSellPriceJomlaDealer", "12");
                                JMMINAMT = DB.GetServiceMinmums("MinmumMTNJomlaDealerAmount", "1000");
                                txtAmount.setHint(ctx.getResources().getString(R.string.lyt_transfer_amount_title).replace("XXXX", JMMINAMT).replace("YYYY", ctx.getResources().getString(R.string.act_rial)));
                                setControlStatus(false, true);
                            } else if (txtPhoneNo.getText().toString().startsWith("71")) {
                                // For "71" the units hint is set first. It stays if the service is
                                // unavailable; otherwise it is replaced by the minimum hint in
                                // units.
                                txtAmount.setHint(ctx.getResources().getString(R.string.act_units_count_title));
                                if (!DB.GetServiceAvailability("SabafonJomlaServiceAvailable", false)) {
                                    return;
                                }
                                JMPRICE = DB.GetServiceMinmums("SabaFoneSellPriceJomlaDealer", "12");
                                JMMINAMT = DB.GetServiceMinmums("MinmumSFJomlaDealerAmount", "1000");
                                txtAmount.setHint(ctx.getResources().getString(R.string.lyt_transfer_amount_title).replace("XXXX", JMMINAMT).replace("YYYY", ctx.getResources().getString(R.string.act_unit)));
                                setControlStatus(false, true);
                            } else {
                                return;
                            }
                        } catch (Exception e) {
                            // Any exception while reading settings shows the generic send-failure
                            // alert and leaves the controls as they were.
                            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    public void postQueryBalance(String elemID, String text) {
        // Runs only when WebAPIAsync.isPermitted allows it. The token replaces "*SEQUNCE*" with
        // the next WebAPIAsync.SEQ() value and is encrypted with ENCKEY; the answer is handled by
        // the QueryBalanceResponse branch of OnWebPostResult.
        if (WebAPIAsync.isPermitted(ctx, 1)) {

            String[] val = new String[3];
            val[0] = "QueryBalance";
            val[1] = "UserID;" + elemID;
            text = text.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
            try {
                val[2] = "UserToken;" + Crypto.Encrypt(text, WebAPIAsync.ENCKEY);
                postAsync = new WebAPIAsync(this);
                postAsync.PostMethod = val[0];
                postAsync.execute(val);
            } catch (Exception e) {
                e.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        }
    }

    /**
     * All menu handling is left to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * isFoundInDaily returns a non-empty string when this number is already in the daily records,
     * which OnWebPostResult adds after each successful payment. In that case a non-cancelable
     * yes/no dialog comes first. Yes continues to Conf, and No returns to the amount stage.
     */
    private void ConfirmPostAlert(final String post, String channel) {
        // Ask for confirmation when this number was already charged today
        if (!DB.isFoundInDaily(txtPhoneNo.getText().toString(), "1", true).equals("")) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    new ContextThemeWrapper(ctx, R.style.AlertDialogPrivate), 0);
            alertDialogBuilder.setTitle(ctx.getResources().getString(R.string.act_important_warning));

            alertDialogBuilder
                    .setMessage(
                            ctx.getResources().getString(R.string.lyt_doublcate_alert)
                                    + ctx.getResources().getString(R.string.act_qMark));
            alertDialogBuilder.setPositiveButton(ctx.getResources().getString(R.string.act_yes)
                    , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Conf(post);
                        }
                    });
            alertDialogBuilder.setNegativeButton(ctx.getResources().getString(R.string.act_no)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Returning to the amount stage also turns the payment button back on.
                            setControlStatus(false, true);
                        }
                    });
            alertDialogBuilder.create();
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.show();

        } else {
            Conf(post);

        }
    }

    /**
     * Returns the app name whatever the phone number is.
     */
    private String getChannel(String phone) {
        String channel = "";
        channel = ctx.getResources().getString(R.string.app_name);
        return channel;

    }

    /**
     * Asks CostMan.GetCost for two cost figures using txtCost and TransId. If they differ, the
     * dialog shows both and their absolute difference; for example, "12000" and "12100" give
     * 100.0. If they are equal, it shows the amount twice. The post is sent only after the
     * question dialog is confirmed.
     */
    private void Conf(final String post) {
        String[] Cost = CostMan.GetCost(FawryActivity.ctx, txtCost.getText().toString(), TransId);
        String[] infoo = null;
        if (!Cost[1].equals(Cost[0])) {
            infoo = new String[]{
                    TITLE,
                    txtPhoneNo.getText().toString(),
                    Cost[1],
                    String.valueOf(Math.abs(Double.parseDouble(Cost[1]) - Double.parseDouble(Cost[0]))),
                    Cost[0],
                    getChannel(txtPhoneNo.getText().toString())
            };
        } else {
            infoo = new String[]{
                    Service_Name,
                    txtPhoneNo.getText().toString(),
                    txtAmount.getText().toString(),
                    txtAmount.getText().toString(),
                    getChannel(txtPhoneNo.getText().toString())
            };

        }
        String[] tp;
        // Numbers starting with "71" are labelled in units; all others are labelled in rial.
        if (txtPhoneNo.getText().toString().startsWith("71"))
            tp = new String[]{ctx.getResources().getString(R.string.act_unit), ctx.getResources().getString(R.string.act_unit)};
        else
            tp = new String[]{ctx.getResources().getString(R.string.act_rial), ctx.getResources().getString(R.string.act_rial)};

        // The listener is registered before the dialog is shown. On confirm, every control is
        // locked and a progress dialog stays up until a result or failure callback dismisses it.
        iDialogView.OnSelect(new DialogListener() {
            @Override
            public void OnSelected(boolean isConfirmed) {
                if (isConfirmed) {
                    WebAPIAsync.CONTEXT = ctx;
                    setControlStatus(false, false);
                    StartWatingProgress(ctx.getResources().getString(R.string.act_sending_id));
                    postPaymentYTC(WebAPIAsync.USERID, post);
                } else {
                    setControlStatus(false, true);
                }
            }
        });
        iDialogView.showQuestionDialog(ctx, infoo, tp,
                ctx.getResources().getString(R.string.act_warning),
                ctx.getResources().getString(R.string.act_continue),
                ctx.getResources().getString(R.string.act_cancel));
    }

    @Override
    public void OnWebPostFail() {
        // Closes the progress dialog and returns to the amount stage so the user can try again.
        dismiss();
        setControlStatus(false, true);
        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
    }

    @Override
    public void OnWebPostResult(String postMethod, String result) {
        // The answer is split on the smstext_parser resource. split treats it as a regular
        // expression, and field 0 is the status.
        dismiss();
        String parser = ctx.getResources().getString(R.string.smstext_parser);
        btnPayment.setEnabled(true);
        String info[] = result.split(parser);
        String m1 = "QueryBalanceResponse".toUpperCase();
        String m2 = "DoPaymentYTCResponse".toUpperCase();
        if (info[0].toUpperCase().equals(ctx.getResources().getString(R.string.act_status_success))) {
            // For a balance answer, field 1 is the new balance and field 2, when present, sets
            // isPaidToday.
            if (postMethod.toUpperCase().equals(m1)) {
                setControlStatus(false, true);
                WebAPIAsync.USERBAL = info[1];
                txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                isPaidToday = (info.length > 2 ? info[2] : "0");
                txtAmount.requestFocus();
            } else if (postMethod.toUpperCase().equals(m2)) {
                // Records the payment in the daily list, which is what ConfirmPostAlert checks
                // next time, and in the operations table. Field 2 is then handed to showSuccess as
                // the token for the receipt. The phone and amount fields stay locked until Reset.
                DB.isAddToDaily(txtPhoneNo.getText().toString(), "1", txtAmount.getText().toString());
                new DBHelper(ctx).InsertOper(new String[]{Service_Name, txtAmount.getText().toString(), txtPhoneNo.getText().toString(), "1"});
                WebAPIAsync.USERBAL = info[1];
                txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");

                showSuccess(info[2]);
                btnPayment.setEnabled(true);
            }

        } else {
            // Failure messages use "(field 1): field 2" when there are at least three fields, and
            // the raw text otherwise. The screen then goes back to phone entry.
            if (info.length >= 3)
                WebAPIAsync.showAlertDialog(ctx, "(" + info[1] + "): " + info[2], ctx.getResources().getString(R.string.act_fail));
            else
                WebAPIAsync.showAlertDialog(ctx, result, ctx.getResources().getString(R.string.act_fail));
            setControlStatus(true, false);
            btnPayment.setEnabled(true);
        }
    }

    /**
     * Shows the success message with the new balance. When the listener receives false, DoPrint
     * asks for the receipt of this operation token.
     */
    private void showSuccess(final String s) {
        iDialog.OnSelect(new DialogListener() {
            @Override
            public void OnSelected(boolean isConfirmed) {
                if (!isConfirmed) {
                    DoPrint(s);
                }
            }
        });
        iDialog.showQuestionDialog(ctx, ctx.getResources().getString(R.string.success_proc) + "\n" + ctx.getResources().getString(R.string.act_balace) + " " + WebAPIAsync.USERBAL + " " + ctx.getResources().getString(R.string.act_rial),
                ctx.getResources().getString(R.string.act_succes),
                ctx.getResources().getString(R.string.act_ok),
                ctx.getResources().getString(R.string.act_oper_print));
    }

    private void btnReset_OnClick() {
        // Unlocks the phone field before clearing it. Clearing fires the phone watcher, which also
        // resets the carrier. Price and minimum go back to "0" and "100" until the next
        // startQuery.
        setControlStatus(true, false);
        txtPhoneNo.setText("");
        txtAmount.setText("");
        txtSubcriberName.setText("");
        txtAmountText.setText("");
        isPaidToday = "0";
        txtCost.setText("");
        JMPRICE = "0";
        JMMINAMT = "100";
        txtAmount.setHint(ctx.getResources().getString(R.string.lyt_amount_transfer));
        loadButton.setEnabled(true);
        btnPayment.setEnabled(true);
        getCarrier("");
        InputMethodManager imm = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txtPhoneNo, 0);

        txtPhoneNo.requestFocus();
    }

    /**
     * "phone" controls the phone field and the contacts button; "amount" controls payment, copy
     * and the amount field. The calls use three stages: (true, false) for entry, (false, true) for
     * the amount, and (false, false) while sending.
     */
    private void setControlStatus(boolean phone, boolean amount) {

        txtPhoneNo.setEnabled(phone);
        loadButton.setEnabled(phone);
        btnPayment.setEnabled(amount);
        btnCopy.setEnabled(amount);
        txtAmount.setEnabled(amount);
        if (amount) {
            txtAmount.requestFocus();
        }

    }

    private void btnPayment_OnClick() {
        // This early return leaves the payment button disabled from the click handler.
        if (!isCorrectPhone()) {
            return;
        }
        // For "71" numbers the roles swap. The typed amount becomes the unit price, and the
        // computed cost becomes the transferred quantity checked against balance and minimum.
        boolean IsSabafon = txtPhoneNo.getText().toString().startsWith("71");
        String sAmount = txtAmount.getText().toString();
        String sUnit = IsSabafon ? txtCost.getText().toString() : txtAmount.getText().toString();
        String sUnitPrice = IsSabafon ? txtAmount.getText().toString() : "0";
        if (sAmount.isEmpty() || sAmount.trim().equals("")) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_amount), ctx.getResources().getString(R.string.act_warning));
            btnPayment.setEnabled(true);
            return;
        } else {
            // Commas are removed before parsing, so "1,000" becomes 1000.
            double MinmumDealerAmount = Double.parseDouble(JMMINAMT.replace(",", ""));
            double TransferredAmount = IsSabafon ? Double.parseDouble(sUnit) : Double.parseDouble(sAmount);
            double UnitPrice = Double.parseDouble(sUnitPrice);
            double USERAMOUNT = Double.parseDouble(WebAPIAsync.USERBAL.replace(",", ""));
            // The balance check: with USERBAL "5,000" and a transfer of 1200, 3800 is left and the
            // payment continues; a negative remainder stops it.
            double LostAmount = USERAMOUNT - TransferredAmount;
            if (LostAmount < 0) {
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
                btnPayment.setEnabled(true);
                return;
            }
            // Example: amount 100 on "71" with JMPRICE 12 gives a transfer of 1200, which is above
            // a minimum of 1000. The unit price of 100 is below it, so the units alert is shown.
            // Numbers with other prefixes only check the amount.
            if (TransferredAmount < MinmumDealerAmount ||
                    (UnitPrice < MinmumDealerAmount && IsSabafon)) {
                btnPayment.setEnabled(true);
                if (IsSabafon) {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_transfer_unit_alert).replace("XXXX", JMMINAMT), ctx.getResources().getString(R.string.act_warning));
                } else {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_transfer_alert).replace("XXXX", JMMINAMT), ctx.getResources().getString(R.string.act_warning));
                }
                btnPayment.setEnabled(true);
                return;
            }
            try {
                String parser = ctx.getResources().getString(R.string.smstext_parser);

                // "*SEQUNCE*" stays as a placeholder here; postPaymentYTC swaps in the sequence
                // number only after the user confirms.
                String post = WebAPIAsync.USERPWD +
                        parser
                        + "*SEQUNCE*" +
                        parser
                        + txtPhoneNo.getText().toString()
                        + parser
                        + sAmount
                        + parser
                        + ServiceType
                        + parser
                        + Crypto.getDeviceESN(ctx);
                ConfirmPostAlert(post, TITLE);
            } catch (Exception e) {
                btnPayment.setEnabled(true);
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                e.printStackTrace();
            }
        }
    }


    /**
     * sPhone is read before any setText, so trimming to the first digit uses the text as it was.
     * CARRIER keeps an unknown prefix such as "79", so setBackground falls to its default case.
     */
    private void getCarrier(String s) {
        String sPhone = txtPhoneNo.getText().toString();
        if (s.length() >= 2) {
            CARRIER = s.substring(0, 2);
            int i = -1;

            switch (CARRIER) {
                case "77":
                    i = 0;
                    break;
                case "73":
                    i = 1;
                    break;
                case "71":
                    i = 2;
                    break;
            }

            switch (i) {
                case 0:
                    COLORLOGO = ctx.getResources().getColor(R.color.yemen_mobile);
                    COLORTEXT = ctx.getResources().getColor(R.color.white);
                    break;
                case 1:
                    COLORLOGO = ctx.getResources().getColor(R.color.mtn_mobile);
                    COLORTEXT = ctx.getResources().getColor(R.color.black);
                    break;
                case 2:
                    COLORLOGO = ctx.getResources().getColor(R.color.sabafon_mobile);
                    COLORTEXT = ctx.getResources().getColor(R.color.white);
                    break;
                default:
                    // Unknown prefix: keep only the leading "7" if present
                    if (txtPhoneNo.getText().toString().startsWith("7")) {
                        txtPhoneNo.setText(sPhone.substring(0, 1));
                        txtPhoneNo.setSelection(1);
                    } else {
                        txtPhoneNo.setText("");
                    }
            }
        } else {
            // Fewer than two characters means no carrier, and the app's default colours are used.
            CARRIER = "";
            COLORLOGO = ctx.getResources().getColor(R.color.appColor);
            COLORTEXT = ctx.getResources().getColor(R.color.white);
        }
        // Always runs last so TransId, Service_Name and the toolbar colour match the CARRIER just
        // set.
        setBackground();
    }

    private void checkNum(String s) {
        // Empty input is ignored. Text not starting with "7" is cleared, and a 9-character value
        // starting with "7" is set again.
        if (s.length() >= 1) {
            if (s.startsWith("7")) {
                if (s.length() == 9) {
                    txtPhoneNo.setText(s);
                }
            } else {
                txtPhoneNo.setText("");
            }
        }
    }

    private boolean isCorrectPhone() {
        // Hides the keyboard first, so an alert below is not covered by it.
        WebAPIAsync.HideSoftKeyboard(this);
        String phone = txtPhoneNo.getText().toString();
        if (phone.isEmpty() || phone.trim().equals("")) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
            return false;
        }
        // Accepts only 9 digits starting with 77, 73 or 71, and rejects the three numbers made of
        // one repeated digit. For example, "771234567" passes and "777777777" fails.
        if ((phone.substring(0, 2).equals("77")
                || phone.substring(0, 2).equals("73")
                || phone.substring(0, 2).equals("71"))
                && phone.length() == 9
                && !phone.equals("777777777")
                && !phone.equals("733333333")
                && !phone.equals("711111111")) {
            return true;
        } else {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
            return false;
        }
    }

    /**
     * Same request layout as postQueryBalance, but with no permission check. The answer arrives in
     * OnWebPostResult under DoPaymentYTCResponse.
     */
    public void postPaymentYTC(String elemID, String text) {
        String[] val = new String[3];
        val[0] = "DoPaymentYTC";
        val[1] = "UserID;" + elemID;
        text = text.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        try {
            val[2] = "UserToken;" + Crypto.Encrypt(text, WebAPIAsync.ENCKEY);
            postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = val[0];
            postAsync.execute(val);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    @Override
    public void OnWebPostSent(String Operation) {

    }

    private void StartWatingProgress(String Title) {
        // The dialog theme id is stored as a string resource and parsed to an int. Because the
        // dialog cannot be cancelled, only dismiss() removes it.
        progress = new ProgressDialog(ctx,
                Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(Title);
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }

    private void dismiss() {
        // The null check covers callbacks that arrive before any progress dialog has been created.
        if (progress != null)
            progress.dismiss();
    }

    /**
     * Requests the receipt for an operation token. The user token carries the fresh SEQ() value
     * and "GetReciet", and the operation token is encrypted on its own. A separate listener
     * handles the answer, so it never reaches this activity's OnWebPostResult.
     */
    private void DoPrint(final String OperTOKEN) {
        String parser = ctx.getResources().getString(R.string.smstext_parser);

        String text = WebAPIAsync.USERPWD
                + parser + WebAPIAsync.SEQ() + parser + "GetReciet"
                + parser + Crypto.getDeviceESN(ctx);
        String[] values = new String[4];
        values[0] = App.iService;
        values[1] = "UserID;" + WebAPIAsync.USERID;
        try {
            values[2] = "UserToken;" + Crypto.Encrypt(text, WebAPIAsync.ENCKEY);
            values[3] = "OperationToken;" + Crypto.Encrypt(OperTOKEN, WebAPIAsync.ENCKEY);

            WebAPIAsync asyncTask = new WebAPIAsync(new WebListener() {
                @Override
                public void OnWebPostResult(String postResult, String text) {
                    dismiss();
                    // The first three characters are the status, and the rest is the receipt HTML.
                    // For example, "OK#<html>" gives "OK#" and "<html>".
                    String statusCode = text.substring(0, 3);
                    String sReponse = text.substring(3, text.length());
                    if (statusCode.toUpperCase().equals("OK#")) {
                        // Without the WebView package the viewer gets the raw HTML; otherwise it
                        // gets the value saveStringToHtmlFile returns after writing a file named
                        // "bond".
                        if (!DataHelper.isAppInstalled(FawryActivity.ctx, "com.google.android.webview")) {
                            RepViewerActivity.isAppInstalled = false;
                            RepViewerActivity.HTMLTEXT = sReponse;
                        } else {
                            RepViewerActivity.isAppInstalled = true;
                            RepViewerActivity.HTMLTEXT = DataHelper.saveStringToHtmlFile(FawryActivity.ctx, "bond", sReponse);
                        }
                        RepViewerActivity.TITLE = ctx.getResources().getString(R.string.act_oper_print);
                        Intent intent = new Intent(FawryActivity.ctx, RepViewerActivity.class);
                        ctx.startActivity(intent);
                    } else {
                        // A non-OK answer is shown whole in a failure alert.
                        WebAPIAsync.showAlertDialog(FawryActivity.ctx, text, ctx.getResources().getString(R.string.act_fail));
                    }
                }

                @Override
                public void OnWebPostFail() {
                    // A failed receipt request only closes the progress dialog, without showing an
                    // alert.
                    dismiss();
                }

                @Override
                public void OnWebPostSent(String Operation) {

                }
            });
            asyncTask.PostMethod = values[0];
            asyncTask.execute(values);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }
}

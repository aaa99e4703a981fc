/*
 * Runs the mobile top-up screen: the user types or picks a 9-digit number, the first two digits
 * choose colours, a cost id and amount list, and a full number starts a balance query posted
 * through WebAPIAsync. OnWebPostResult parses the query reply, fills the subscriber details, sets
 * MobileType and unlocks the amount field. Pressing pay checks the minimum and the balance, then
 * shows a duplicate warning and a cost summary before postPayment sends two encrypted tokens. The
 * payment reply is logged locally, updates the shared balance and offers a receipt print through
 * DoPrint. Static fields PHONENUMBER, TITLE and the listener from PaymentCallback are set by the
 * caller; the fields AMOUNT, MobileType, TransId and isPaidToday carry state from the watchers and
 * replies to the payment path.
 */
package com.fenrirel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.DialogListener;
import com.valvino.lib.SpelNumber;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.iDialog;
import com.valvino.lib.iDialogView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MobilePaymentActivity extends BaseActivity implements WebListener {

    /**
     * Registered through the static PaymentCallback and invoked only when PHONENUMBER is
     * non-empty: false when the user leaves through the back button, true after a successful
     * payment.
     */
    private static PaymentListener PayListener;
    /**
     * Static handle to the running activity, assigned first in onCreate; dialogs, resource lookups
     * and the WebAPIAsync context all read it, so it must be set before any other step runs.
     */
    public static Context ctx;
    /**
     * A non-empty value prefills the phone field and locks it along with reset; the back button
     * and the success dialog then close the screen and report the result through PayListener.
     */
    public static String PHONENUMBER = "";
    public static String TITLE;
    public static boolean isActive;
    private DBHelper DB;
    private ProgressDialog progress;
    private Button btnPayment, btnQuery, btnReset;
    private EditSpinner txtAmount;
    private EditText txtPhoneNo;
    private ImageButton loadButton, btnCopy;
    /**
     * Line type taken from the balance query reply: "1" is treated as postpaid and "2" as prepaid;
     * it is "0" after a reset or after a non-77 query is built, and it is sent in the payment
     * token.
     */
    private String MobileType = "";
    private CheckBox chkPayDefault;
    private TextView txtTitle, txtData2, txtData3, txtTitle2, txtDataM, txtTitleM, txtAmountText, txtSubcriberName;
    private TableLayout tableLayout;
    private CardItem CARD;
    private CardItem[] CARDS;
    /**
     * Rows built by SplitOffer: column 0 is the offer id, columns 1 and 2 hold the later "!"
     * parts, and column 3 is overwritten with the price from DB.GetOfferPrice.
     */
    String[][] CUSTOFFER = null;
    /**
     * AMOUNT is the numeric string that gets charged, taken from the typed text or from the tag of
     * a chosen list item; Service_Name is set by setLogo from the number prefix.
     */
    private String AMOUNT = "0", Service_Name;
    private String APP_ID;
    /**
     * Shared cursor that each settings lookup (isSabaByRial, isYMBFawry, isLocalPay, getChannel)
     * replaces with a fresh query result.
     */
    private Cursor PaySet = null;
    private WebAPIAsync postAsync;
    /**
     * isPaidToday becomes "1" when the query reply flags an earlier payment, which makes
     * ConfirmAlert show the duplicate warning; TransId is the cost id that setLogo picks by prefix
     * and that CostMan receives.
     */
    private String isPaidToday = "0", TransId = "0";

    @Override
    public void onStop() {
        super.onStop();
        // Only cleared here; nothing shown in this class sets it to true.
        isActive = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobopayment);
        // Assigned before anything else because every later step, including the listeners, reads
        // resources and dialogs through the static ctx.
        ctx = this;
        WebAPIAsync.loadLocale(ctx);
        DB = new DBHelper(ctx);
        tableLayout = findViewById(R.id.tableList);
        tableLayout.setTag("1");
        txtTitle = toolbar.findViewById(R.id.title_text);
        txtData2 = findViewById(R.id.lbl_data2);
        txtData3 = findViewById(R.id.lbl_data3);
        txtTitle2 = findViewById(R.id.lbl_title2);
        txtDataM = findViewById(R.id.lbl_datam);
        txtTitleM = findViewById(R.id.lbl_titlem);
        txtAmountText = findViewById(R.id.lbl_amounttext);
        chkPayDefault = findViewById(R.id.chk_pay_default);
        // Matters only for numbers starting with 77: checked selects cost id "54", unchecked "5",
        // the same rule setLogo applies; postPayment also reads the box to choose DoPaymentDefault
        // over DoPayment.
        chkPayDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkPayDefault.isChecked() && txtPhoneNo.getText().toString().startsWith("77")) {
                    TransId = "54";
                } else if (txtPhoneNo.getText().toString().startsWith("77")) {
                    TransId = "5";
                }
            }
        });
        btnReset = findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnReset_OnClick();
            }
        });
        btnQuery = findViewById(R.id.btn_query);
        btnQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQuery();
            }
        });
        btnPayment = findViewById(R.id.btn_payment);
        btnPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once to block double taps; each early return in btnPayment_OnClick
                // and the "no" answer of the duplicate dialog turn it back on.
                btnPayment.setEnabled(false);
                btnPayment_OnClick();
            }
        });
        txtPhoneNo = findViewById(R.id.txt_phoneno);
        txtTitle.setText(TITLE);
        txtAmount = findViewById(R.id.txt_amount);
        // A chosen list item stores its value in the tag and locks the field; a null selection
        // sets the tag back to "0" and reopens typing. For example, a tag of "500" sets AMOUNT to
        // "500" and the label to "(500) " followed by NumToStr(500).
        txtAmount.SelectedItemListener(new SelectedItemListener() {
            @Override
            public void OnSelectedItem(Object sender) {
                if (sender != null) {
                    NameValue nv = (NameValue) sender;
                    txtAmount.setTag(nv.getValue());
                    txtAmount.setEditable(false);
                } else {
                    txtAmount.setTag("0");
                    txtAmount.setEditable(true);
                }
                AMOUNT = txtAmount.getTag().toString();
                txtAmountText.setText("("+AMOUNT+") " + SpelNumber.NumToStr(Double.parseDouble(AMOUNT)));
            }
        });
        ImageButton btnback = toolbar.findViewById(R.id.btn_back);
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a caller-supplied number the caller is told no payment happened (false) and
                // the keyboard is hidden before the activity finishes.
                if (!PHONENUMBER.equals("")) {
                    PayListener.PaymentCallback(false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtAmount.getWindowToken(), 0);
                }
                finish();
            }
        });
        btnCopy = findViewById(R.id.btn_copy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying works only once the phone field is locked, after a query or for a
                // caller-supplied number; the button turns off when CopyText returns true.
                if (!txtPhoneNo.isEnabled()) {
                    btnCopy.setEnabled(!WebAPIAsync.CopyText(ctx, txtPhoneNo));
                }
            }
        });
        txtSubcriberName = findViewById(R.id.txt_subscriber_name);
        loadButton = findViewById(R.id.btn_load_contacts);
        loadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadContactActivity(txtTitle.getText().toString());
            }
        });

        // The reset runs first so the fields start empty; setting a caller-supplied 9-digit number
        // afterwards fires the phone watcher, which starts the query on its own.
        btnReset_OnClick();
        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
        if (!PHONENUMBER.equals("")) {
            txtPhoneNo.setText(PHONENUMBER);
            txtPhoneNo.setEnabled(false);
            btnReset.setEnabled(false);
        } else {
            txtPhoneNo.setEnabled(true);
            btnReset.setEnabled(true);
        }
        // A contact chosen in SearchActivity loses spaces, dashes and brackets; for example "+967
        // 77-123-4567" becomes "+967771234567", and the prefix rule keeps the last 9 characters,
        // "771234567". Other numbers are kept whole, and setting the text fires the phone watcher.
        SearchActivity.OnSelectedItem(new SelectItemListener() {
            @Override
            public void OnSelectedItem(ContactItem sender) {
                sender.getContactName();
                String number = sender.getDefaultPhone().replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                // Strip the international prefix and keep the last 9 digits
                if (number.startsWith("00967") || number.startsWith("967") || number.startsWith("+967")) {
                    number = number.substring(number.length() - 9, number.length());
                }
                txtSubcriberName.setText(sender.getContactName());
                txtPhoneNo.setText(number);
            }
        });
        txtPhoneNo.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            // Every change reruns setLogo; at exactly 9 characters, and with a balance of at least
            // 10 once commas are removed ("1,250" gives 1250), the contact name is looked up and a
            // query starts, except for 70 numbers, which skip the query and open their amount list
            // for entry. A balance under 10 only shows an alert.
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s == null) {
                    setLogo("");
                    ResetColors();
                } else {
                    if (s.equals("") || s.length() == 0) {
                        setLogo("");
                        ResetColors();
                    } else {
                        setLogo(s.toString());
                        if (s.length() == 9) {
                            if (Double.parseDouble(WebAPIAsync.USERBAL.replace(",", "")) >= 10) {
                                txtSubcriberName.setText(DataHelper.getContactName(ctx, s.toString()));
                                if (!s.toString().startsWith("70")) startQuery();
                                else {
                                    setControlStatus(false, true);
                                    InitSpnner(true, "YPAY");
                                    txtAmount.setEditable(true);
                                }
                                // Passes the two-digit prefix to StartLoadData, a protected hook
                                // whose body here is empty.
                                StartLoadData(s.toString().substring(0, 2));
                            } else {
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance)
                                        , ctx.getResources().getString(R.string.act_fail));
                            }
                        }
                    }
                }
            }
        });
        // A tag of "0" marks the amount as typed by hand rather than picked from a list.
        txtAmount.setTag("0");
        txtAmount.addTextChangedListener(new TextWatcher() {

            // The dropdown is closed and AMOUNT recomputed: the first number inside the typed text
            // when the tag is "0", otherwise the tag value of the chosen item.
            public void afterTextChanged(Editable s) {
                txtAmount.dismissDropDown();
                AMOUNT = getAmount(txtAmount.getTag().toString().equals("0") ? txtAmount.getText().toString() : txtAmount.getTag().toString(), 1);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            // Empty text clears the spelled-out label and sets the tag back to "0", so that later
            // typing counts as a manual amount; otherwise the label shows AMOUNT in words, and a
            // parse failure leaves the label unchanged.
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s == null || s.equals("") || s.length() == 0) {
                    txtAmountText.setText("");
                    txtAmount.setTag("0");
                } else {
                    AMOUNT = getAmount(txtAmount.getTag().toString().equals("0") ? txtAmount.getText().toString() : txtAmount.getTag().toString(), 1);
                    try {
                        txtAmountText.setText(SpelNumber.NumToStr(Double.parseDouble(AMOUNT)));
                    } catch (Exception ex) {
                    }
                }
            }
        });

    }


    /**
     * Shows a progress dialog, then a background thread polls SearchActivity.ISDONE every 10 ms
     * before it sets the static search settings and starts the contact search. The title argument
     * is not read; the filters keep numbers starting with 77, 73 or 71 in their bare, plus and
     * double-zero prefixed forms. NEW_TASK is added because the start happens off the UI thread
     * through a Context.
     */
    private void loadContactActivity(String title) {
        StartWatingProgress(ctx.getResources().getString(R.string.act_loadin_id));
        new Thread(new Runnable() {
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
                SearchActivity.FILTERVALUES = new String[]{"", "77%", "+96777%", "0096777%", "73%", "+96773%", "0096773%", "71%", "+96771%", "0096771%"};
                Intent intent = new Intent();
                intent = new Intent(ctx, SearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        }).start();
    }

    /**
     * Returns the pos-th number (counted from 1) in source; with fewer matches it returns the last
     * match, with none the source itself, and on an exception an empty string. The pattern needs
     * at least two digits and allows one dot or apostrophe between them: "500 rial" gives "500",
     * "12.5" gives "12.5", "1,500" gives "500", and "5" has no match and so comes back unchanged.
     */
    private String getAmount(String source, int pos) {
        String tmp = "";
        try {
            Pattern p = Pattern.compile("[0-9]+['.']?[0-9]+");
            Matcher m = p.matcher(source);
            int cnt = 0;
            while (m.find()) {
                cnt = cnt + 1;
                tmp = m.group().trim();
                if (!tmp.equals("") && (cnt == pos)) {
                    break;
                }
            }
            return !tmp.trim().equals("") ? tmp.trim() : source;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Same scan with plain digit runs, which may be single digits: "12.50" with pos 2 gives "50",
     * and pos 3 falls back to the last match, "50".
     */
    private String getIntAmount(String source, int pos) {
        String tmp = "";
        try {
            Pattern p = Pattern.compile("[0-9]+");
            Matcher m = p.matcher(source);
            int cnt = 0;
            while (m.find()) {
                cnt = cnt + 1;
                tmp = m.group().trim();
                if (!tmp.equals("") && (cnt == pos)) {
                    break;
                }
            }
            return !tmp.trim().equals("") ? tmp.trim() : source;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Divides the amount by 1.165 and formats it to two decimals: "1165" gives "1000.00". The
     * input must parse as a double or the call throws.
     */
    private String calcActAmount(String input) {
        return String.format("%.2f", Double.parseDouble(input) / 1.165);
    }

    /**
     * Stores the caller's listener statically; it must be registered before the activity starts
     * with a non-empty PHONENUMBER, since the back and success paths call it.
     */
    public static void PaymentCallback(PaymentListener listener) {
        PayListener = listener;
    }

    /**
     * With yes, the payment list stored in the DB under sevType is loaded and bound to the amount
     * field if one exists; without it, the adapter is dropped and the field opened for typing.
     */
    private void InitSpnner(boolean yes, String sevType) {
        if (yes) {
            List<NameValue> list = DB.GetPayList1(sevType);
            if (list != null)
                DB.InitSpnner(txtAmount, list);
        } else {
            txtAmount.setAdapter(null);
            txtAmount.setEditable(true);
        }
    }

    /**
     * No menu items are handled here; every selection goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the title is passed on, always with isLastCall true, so the cost summary dialog is
     * shown after any duplicate warning.
     */
    private void ConfirmPostAlert(String inUrl, String inTitle) {
        ConfirmAlert(inTitle, true);
    }

    /**
     * Shows a five-entry summary (service, phone, typed text, AMOUNT, channel); confirming locks
     * all input, shows the sending progress and posts the payment, while cancelling re-enables
     * payment.
     */
    private void ConfirmAlert() {

        String[] str = new String[5];
        str[0] = Service_Name;
        str[1] = txtPhoneNo.getText().toString();
        str[2] = txtAmount.getText().toString();
        str[3] = AMOUNT;
        str[4] = getChannel(txtPhoneNo.getText().toString());
        String[] currency = new String[2];
        currency[0] = MobilePaymentActivity.ctx.getResources().getString(R.string.act_rial);
        currency[1] = MobilePaymentActivity.ctx.getResources().getString(R.string.act_rial);
        iDialogView.OnSelect(new DialogListener() {

            @Override
            public void OnSelected(boolean isOK) {
                if (isOK) {
                    WebAPIAsync.CONTEXT = MobilePaymentActivity.ctx;

                    MobilePaymentActivity.this.setControlStatus(false, false);
                    MobilePaymentActivity.this.StartWatingProgress(ctx.getResources().getString(R.string.act_sending_id));
                    postPayment();
                } else {
                    MobilePaymentActivity.this.setControlStatus(false, true);
                }

            }
        });
        iDialogView.showQuestionDialog(MobilePaymentActivity.ctx, str, currency, ctx.getResources().getString(R.string.act_warning)
                , ctx.getResources().getString(R.string.act_continue), ctx.getResources().getString(R.string.act_cancel));
    }

    /**
     * The duplicate warning appears when the query reply flagged a payment today or the local
     * daily table already has an entry for this number; "yes" continues to Conf and "no"
     * re-enables the pay controls. The dialog cannot be cancelled, so one of the two buttons has
     * to be chosen.
     */
    private void ConfirmAlert(String inTitle, boolean isLastCall) {
        if (isPaidToday.equals("1") || !DB.isFoundInDaily(txtPhoneNo.getText().toString(), "1", true).equals("")) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.AlertDialogPrivate), 0);
            alertDialogBuilder.setTitle(ctx.getResources().getString(R.string.act_important_warning));
            alertDialogBuilder.setMessage(ctx.getResources().getString(R.string.lyt_doublcate_alert) + ctx.getResources().getString(R.string.act_qMark));
            alertDialogBuilder.setPositiveButton(ctx.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Conf(isLastCall);
                }
            });
            alertDialogBuilder.setNegativeButton(ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setControlStatus(false, true);
                    btnPayment.setEnabled(true);

                }
            });
            alertDialogBuilder.create();
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.show();
        } else {
            Conf(isLastCall);
        }
    }

    /**
     * For a typed amount (tag null or "0") the cost comes from GetCost on AMOUNT; for a list item,
     * GetOrgCost first maps the item and its second element is priced. Equal costs give a
     * five-entry summary; otherwise six entries hold the total, the difference and the base: costs
     * {"1000","1020"} give "1020", "20.0" and "1000".
     */
    private void Conf(boolean isLastCall) {
        if (isLastCall) {
            String[] costs = null;
            if (txtAmount.getTag() == null)
                costs = CostMan.GetCost(MobilePaymentActivity.ctx, AMOUNT, TransId);
            else {
                if (txtAmount.getTag().toString().equals("0")) {
                    costs = CostMan.GetCost(MobilePaymentActivity.ctx, AMOUNT, TransId);
                } else {
                    String[] tmp = CostMan.GetOrgCost(MobilePaymentActivity.ctx, AMOUNT, TransId);
                    costs = CostMan.GetCost(MobilePaymentActivity.ctx, tmp[1], TransId);
                }
            }

            String[] str = (costs[1].equals(costs[0]) ? new String[5] : new String[6]);
            if (costs[1].equals(costs[0])) {
                str[0] = Service_Name;
                str[1] = txtPhoneNo.getText().toString();
                str[2] = txtAmount.getText().toString();
                str[3] = AMOUNT;//mobile
                str[4] = getChannel(str[1]);
            } else {
                str[0] = TITLE;
                str[1] = txtPhoneNo.getText().toString();
                str[2] = costs[1];
                str[3] = String.valueOf(Math.abs(Double.parseDouble(costs[1]) - Double.parseDouble(costs[0])));
                str[4] = costs[0];
                str[5] = getChannel(str[1]);
            }
            String[] currency = new String[2];
            currency[0] = MobilePaymentActivity.ctx.getResources().getString(R.string.act_rial);
            currency[1] = MobilePaymentActivity.ctx.getResources().getString(R.string.act_rial);

            iDialogView.OnSelect(new DialogListener() {

                @Override
                public void OnSelected(boolean isOK) {
                    if (isOK) {

                        WebAPIAsync.CONTEXT = MobilePaymentActivity.ctx;

                        MobilePaymentActivity.this.setControlStatus(false, false);
                        MobilePaymentActivity.this.StartWatingProgress(ctx.getResources().getString(R.string.act_sending_id));
                        postPayment();
                    } else {
                        MobilePaymentActivity.this.setControlStatus(false, true);
                    }

                }
            });
            iDialogView.showQuestionDialog(MobilePaymentActivity.ctx, str, currency, ctx.getResources().getString(R.string.act_warning)
                    , ctx.getResources().getString(R.string.act_continue), ctx.getResources().getString(R.string.act_cancel));
        } else {

            WebAPIAsync.CONTEXT = MobilePaymentActivity.ctx;

            MobilePaymentActivity.this.setControlStatus(false, false);
            MobilePaymentActivity.this.StartWatingProgress(ctx.getResources().getString(R.string.act_sending_id));
            postPayment();
        }
    }

    /**
     * Only the progress dialog is closed and an alert shown; the controls keep the state set
     * before posting.
     */
    @Override
    public void OnWebPostFail() {
        dismiss();
        WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
    }

    @Override
    public void OnWebPostSent(String sender) {

    }

    /**
     * The reply is split on the separator resource, and its first field is the status; anything
     * other than OK or HOLD shows "(code): message" when there are at least three fields, or else
     * the raw text, then unlocks the phone field and re-enables the pay button. Success replies
     * are routed by sender name, compared case-insensitively.
     */
    @Override
    public void OnWebPostResult(String sender, String arg1) {
        dismiss();
        String seperator = MobilePaymentActivity.ctx.getResources().getString(R.string.smstext_parser);
        String serv_pstpid = MobilePaymentActivity.ctx.getResources().getString(R.string.act_serv_pstpid);
        String serv_prepid = MobilePaymentActivity.ctx.getResources().getString(R.string.act_serv_prepid);
        String[] arrData = arg1.split(seperator);

        String strQueryBalance = "QueryBalanceResponse".toUpperCase();
        String strMobilePay = (App.iService + "Response").toUpperCase();
        if (!arrData[0].toUpperCase().equals("OK") && !arrData[0].toUpperCase().equals("HOLD")) {
            if (arrData.length >= 3) {
                WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, "(" + arrData[1] + "): " + arrData[2], ctx.getResources().getString(R.string.act_fail));
            } else {
                WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, arg1, ctx.getResources().getString(R.string.act_fail));
            }
            setControlStatus(true, false);
            btnPayment.setEnabled(true);
        } else if (sender.toUpperCase().equals(strQueryBalance)) {
            String phoneno = txtPhoneNo.getText().toString();
            // For 77, 73 and 70 the fields are read as [1] detail shown in txtData2, [2] type, [3]
            // postpaid figure, [4] paid-today flag, [5] subscriber name and [7] new balance.
            if (phoneno.startsWith("77") || phoneno.startsWith("73") || phoneno.startsWith("70")) {
                if (arrData.length > 7) {
                    WebAPIAsync.USERBAL = arrData[7];
                    txtBalance.setText(MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                }
                txtData2.setText(arrData[1]);
                txtTitle2.setText(ctx.getResources().getString(R.string.lyt_query_title1));
                txtDataM.setText("0");
                MobileType = arrData[2];
                // Type "1" shows the postpaid label and the figure in [3], type "2" the prepaid
                // label, and any other value the unavailable label.
                if (MobileType.equals("1")) {// Postpaid
                    try {
                        txtData3.setText(serv_pstpid);
                        if (arrData.length >= 3) txtDataM.setText(arrData[3]);
                    } catch (Exception ex) {
                    }
                    txtData3.setText(serv_pstpid);
                } else if (MobileType.equals("2")) {
                    txtData3.setText(serv_prepid);
                } else {
                    txtData3.setText(MobilePaymentActivity.ctx.getResources().getString(R.string.act_unavailable_label));
                }
                setControlStatus(false, true);
                txtAmount.requestFocus();
                txtBalance.setText(MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                if (arrData.length > 4) isPaidToday = arrData[4];
                // The name from the reply is used only when the field is still empty, so a name
                // found in the contacts takes precedence.
                if (arrData.length > 5 && txtSubcriberName.getText().toString().equals("")) {
                    txtSubcriberName.setText(arrData[5]);
                }
                // 77 numbers load the list named "YMPAY" plus the type, for example "YMPAY1" for a
                // postpaid line; for 70, a prepaid line locks the amount at 30 characters while
                // other types get the "YPAY" list with free entry up to 20.
                if (phoneno.startsWith("77")) {
                    InitSpnner(true, "YMPAY" + MobileType);
                } else if (phoneno.startsWith("70")) {
                    if (MobileType.equals("2")) {
                        txtAmount.setEditable(false);
                        txtAmount.setMaxLength(30);
                    } else {
                        InitSpnner(true, "YPAY");
                        txtAmount.setEditable(true);
                        txtAmount.setMaxLength(20);
                    }
                }
            } else if (phoneno.startsWith("71")) {
                // For 71 the layout differs: [2] is the postpaid figure, [5] the paid-today flag,
                // [7] the name, [8] the type and [9] the balance.
                if (arrData.length > 9) {
                    WebAPIAsync.USERBAL = arrData[9];
                    txtBalance.setText(MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                }
                txtData2.setText(arrData[1]);
                txtTitle2.setText(ctx.getResources().getString(R.string.lyt_query_title1));
                txtDataM.setText("0");
                MobileType = "2";
                // A short reply of at most 8 fields has no type field, so the line is kept as
                // prepaid ("2"), marked unavailable, and the amount field is set up by
                // isCorrectPhone before returning.
                if (arrData.length <= 8) {
                    txtData3.setText(MobilePaymentActivity.ctx.getResources().getString(R.string.act_unavailable_label));
                    setControlStatus(false, true);
                    txtAmount.requestFocus();
                    if (arrData.length > 5) isPaidToday = arrData[5];
                    if (arrData.length > 7 && txtSubcriberName.getText().toString().equals(""))
                        txtSubcriberName.setText(arrData[7]);
                    isCorrectPhone();
                    return;
                }

                MobileType = arrData[8];
                // Any type other than "1" or "2" is treated as "2"; for example "3" becomes "2".
                MobileType = (MobileType.equals("1") | MobileType.equals("2") ? MobileType : "2");
                if (MobileType.equals("1")) {// Postpaid
                    // A postpaid line drops the preset list, so any amount can be typed.
                    txtAmount.setAdapter(null);
                    txtAmount.setEditable(true);
                    try {
                        txtData3.setText(serv_pstpid);
                        if (arrData.length > 2) txtDataM.setText(arrData[2]);
                    } catch (Exception ex) {
                    }
                } else if (MobileType.equals("2")) {
                    txtData3.setText(serv_prepid);
                } else {
                    txtData3.setText(MobilePaymentActivity.ctx.getResources().getString(R.string.act_unavailable_label));
                }
                setControlStatus(false, true);
                txtAmount.requestFocus();
                txtBalance.setText(MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                if (arrData.length > 5) isPaidToday = arrData[5];
                if (arrData.length > 7 && txtSubcriberName.getText().toString().equals(""))
                    txtSubcriberName.setText(arrData[7]);
                //Check Phone
                isCorrectPhone();
            }
        } else if (sender.toUpperCase().equals(strMobilePay)) {
            // The payment is stored in the daily table that ConfirmAlert checks for duplicates and
            // logged with status "1" for OK or "2" otherwise (HOLD); the balance comes from [1].
            // APP_ID is set from [2] after the dialog opens, but before any button can be pressed,
            // so DoPrint sees it.
            DB.isAddToDaily(txtPhoneNo.getText().toString(), "1", txtAmount.getText().toString());//Payment
            new DBHelper(ctx).InsertOper(new String[]{Service_Name, txtAmount.getText().toString(), txtPhoneNo.getText().toString(), arrData[0].equalsIgnoreCase("OK") ? "1" : "2"});
            WebAPIAsync.USERBAL = arrData[1];
            txtBalance.setText(MobilePaymentActivity.ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
            ShowSuccessAlert(true, true);
            if (arrData.length > 2) APP_ID = arrData[2];
            else APP_ID = "";
        }
    }


    /**
     * Returns {"0", ""} unless an offer with a positive price is found: the first offer priced
     * below the amount gives {price, less-than text}, and one priced equal gives {price, equal
     * text}. For an amount of 1000 with prices 0, 1200 and 800, the third offer matches and gives
     * {"800", less-than text}.
     */
    private String[] CanRenewalOffer(String amount) {

        String[] rep = new String[2];

        rep[0] = "0";
        rep[1] = "";

        if (CUSTOFFER == null) return rep;

        for (String[] cust : CUSTOFFER) {
            if (Double.parseDouble(amount) > Double.parseDouble(cust[3]) && Double.parseDouble(cust[3]) > 0) {
                rep[0] = cust[3];
                rep[1] = ctx.getResources().getString(R.string.lyt_less_then);
                break;

            } else if (Double.parseDouble(amount) == Double.parseDouble(cust[3]) && Double.parseDouble(cust[3]) > 0) {
                rep[0] = cust[3];
                rep[1] = ctx.getResources().getString(R.string.lyt_eqel_then);
                break;

            }
        }
        return rep;
    }

    /**
     * Splits the comma-separated offers and then each offer on "!": part 0 is kept as the id, and
     * later parts longer than 8 characters are cut to their first eight, written with dashes
     * ("12345678X" gives "1234-56-78"). Column 3 then takes the price stored for the id; empty
     * input leaves CUSTOFFER as it was.
     */
    private void SplitOffer(String input) {
        if (input.equals("")) return;
        int d2 = 0;

        String[] a1 = input.split(",");
        CUSTOFFER = new String[a1.length][4];
        d2 = 0;
        for (String cust : a1) {
            String[] b1 = cust.split("!");
            CUSTOFFER[d2][1] = "";
            CUSTOFFER[d2][2] = "";

            for (int d3 = 0; d3 < b1.length; d3++) {
                if (d3 > 0 && b1[d3].length() > 8) {
                    if (b1[d3].length() > 8) {
                        CUSTOFFER[d2][d3] = b1[d3].substring(0, 4) + "-" + b1[d3].substring(4, 6) + "-" + b1[d3].substring(6, 8);
                    } else {
                        CUSTOFFER[d2][d3] = (b1[d3] != null ? b1[d3] : "");
                    }
                } else {
                    CUSTOFFER[d2][d3] = b1[d3];
                }
            }
            CUSTOFFER[d2][3] = DB.GetOfferPrice(CUSTOFFER[d2][0]);

            d2++;
        }
    }

    /**
     * Both balance displays are refreshed first. OK either reports true and closes
     * (caller-supplied number) or clears the amount and queries the same number again to refresh
     * its details; the second button, labelled print when isPrint, either reports and closes or
     * requests the receipt and clears the amount.
     */
    private void ShowSuccessAlert(boolean isPrint, boolean isQuery) {
        MainActivity.setUserbal();
        setUserbal();
        iDialog.OnSelect(new DialogListener() {

            @Override
            public void OnSelected(boolean isOK) {
                if (isOK) {
                    if (!PHONENUMBER.equals("")) {
                        PayListener.PaymentCallback(true);
                        finish();
                    } else {
                        if (isQuery) {
                            txtAmountText.setText("");
                            txtAmount.setText("");
                            startQuery();
                        } else {
                            btnReset_OnClick();
                        }
                    }
                } else {
                    if (!PHONENUMBER.equals("")) {
                        PayListener.PaymentCallback(true);
                        finish();
                    } else {
                        DoPrint();
                        txtAmountText.setText("");
                        txtAmount.setText("");
                    }
                }
            }
        });
        iDialog.showQuestionDialog(MobilePaymentActivity.ctx,
                MobilePaymentActivity.ctx.getResources().getString(R.string.success_proc) + "\n" +
                        MobilePaymentActivity.ctx.getResources().getString(R.string.act_balace) + " " + WebAPIAsync.USERBAL + " " + ctx.getResources().getString(R.string.act_rial), ctx.getResources().getString(R.string.act_succes),
                ctx.getResources().getString(R.string.act_ok), isPrint ? ctx.getResources().getString(R.string.act_oper_print) : "");
    }

    protected void StartLoadData(String prifix) {

    }

    /**
     * A new dialog is created on each call, with its theme id parsed from a string resource;
     * because the field is overwritten, dismiss closes only the most recent one.
     */
    private void StartWatingProgress(String inMSG) {
        progress = new ProgressDialog(MobilePaymentActivity.ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(inMSG);
        progress.setMessage(MobilePaymentActivity.ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();

    }

    /**
     * Brings the screen back to its entry state: the phone field is unlocked, payment disabled and
     * every detail, flag, list and card row cleared. Clearing the phone text fires its watcher,
     * which resets the toolbar colours through setLogo.
     */
    private void btnReset_OnClick() {
        setControlStatus(true, false);
        txtPhoneNo.setText("");
        txtAmount.setText("");
        MobileType = "0";
        AMOUNT = "0";
        APP_ID = "";
        txtAmount.setEditable(true);
        txtAmount.setHint(ctx.getResources().getString(R.string.lyt_amount_title));
        txtData2.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        txtData3.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        txtSubcriberName.setText("");
        txtDataM.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        isPaidToday = "0";
        txtAmount.setTag("0");
        CUSTOFFER = null;
        chkPayDefault.setChecked(false);
        chkPayDefault.setVisibility(View.INVISIBLE);
        InitSpnner(false, "");
        tableLayout.removeAllViews();
        InputMethodManager imm = (Build.VERSION.SDK_INT < 3 ? null : (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        imm.showSoftInput(txtPhoneNo, 0);
        txtPhoneNo.requestFocus();
    }

    /**
     * phoneStatus controls the phone field and the contacts button, and payStatus the pay button,
     * the amount field and the copy button; querying always stays available.
     */
    private void setControlStatus(boolean phoneStatus, boolean payStatus) {
        txtPhoneNo.setEnabled(phoneStatus);
        loadButton.setEnabled(phoneStatus);
        btnQuery.setEnabled(true);
        btnPayment.setEnabled(payStatus);
        txtAmount.setEnabled(payStatus);
        btnCopy.setEnabled(payStatus);
    }

    /**
     * The Handler is created on the calling UI thread, so the posted block runs there after a 1 ms
     * pause on a worker thread, once the current event has finished. Each prefix first checks its
     * availability flag and returns silently if it is off; 77 sends eight fields including
     * MobileType, the others six. A prefix with no service code skips the query and opens payment
     * directly. The sequence placeholder is filled in by postQueryBalance.
     */
    private void startQuery() {
        Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    public void run() {
                        if (isCorrectPhone()) {
                            try {
                                String phoneno = txtPhoneNo.getText().toString();
                                String seperator = ctx.getResources().getString(R.string.smstext_parser);
                                String SrvCode = "0";
                                String strSMS = "";
                                String smsObject = "";
                                if (phoneno.startsWith("77")) {
                                    if (!DB.GetServiceAvailability("YMCollectServiceAvailable", isLocalPay(phoneno)))
                                        return;
                                    SrvCode = "005";
                                    strSMS = WebAPIAsync.USERPWD + seperator + "*SEQUNCE*" + seperator + phoneno + seperator + SrvCode + seperator + "0" + seperator + Crypto.getDeviceESN(MobilePaymentActivity.ctx) + seperator + MobileType + seperator + "0";
                                } else {
                                    // Non-77 queries reset the detail labels and the type to "0"
                                    // before the reply arrives.
                                    txtDataM.setText("0");
                                    txtData2.setText("0");
                                    MobileType = "0";
                                    if (phoneno.startsWith("73")) {
                                        if (!DB.GetServiceAvailability("MTNCollectServiceAvailable", isLocalPay(phoneno)))
                                            return;
                                        SrvCode = "006";
                                    } else if (phoneno.startsWith("71")) {
                                        if (!DB.GetServiceAvailability("SABAFONCollectServiceAvailable", isLocalPay(phoneno)))
                                            return;
                                        SrvCode = "027";
                                    } else if (phoneno.startsWith("70")) {
                                        if (!DB.GetServiceAvailability("YTELCollectServiceAvailable", isLocalPay(phoneno)))
                                            return;
                                        InitSpnner(true, "YPAY");
                                        txtAmount.setEditable(false);
                                        SrvCode = "00";
                                    }
                                    if (!SrvCode.equals("0"))
                                        strSMS = WebAPIAsync.USERPWD + seperator + "*SEQUNCE*" + seperator + phoneno + seperator + SrvCode + seperator + "0" + seperator + Crypto.getDeviceESN(MobilePaymentActivity.ctx);
                                    else {
                                        setControlStatus(false, true);
                                        return;
                                    }
                                }
                                smsObject = WebAPIAsync.USERID;
                                StartWatingProgress(MobilePaymentActivity.ctx.getResources().getString(R.string.act_sending_id));
                                postQueryBalance(smsObject, strSMS);
                            } catch (Exception ex) {
                                WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, MobilePaymentActivity.ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Minimum amount per prefix, read from DB settings with fallbacks of 10 (77 and 73), 100 (70),
     * and 500 or 300 for a 71 postpaid or prepaid line; a 71 line of any other type keeps 10. The
     * phone text needs at least two characters.
     */
    private String getMinmum(int mType) {
        String phoneno = txtPhoneNo.getText().toString();
        String collectAmount = "10";
        if (phoneno.substring(0, 2).equals("77")) collectAmount = DB.GetServiceMinmums("MinmumYMCollectAmount", "10");
        else if (phoneno.substring(0, 2).equals("73"))
            collectAmount = DB.GetServiceMinmums("MinmumMTNCollectAmount", "10");
        else if (phoneno.substring(0, 2).equals("70")) {
            collectAmount = DB.GetServiceMinmums("MinmumYTelCollectAmount", "100");
        } else if (phoneno.substring(0, 2).equals("71")) {
            if (MobileType.equals("1")) collectAmount = DB.GetServiceMinmums("MinmumSFBTCollectAmount", "500");
            else if (MobileType.equals("2"))
                collectAmount = DB.GetServiceMinmums("MinmumSFCollectAmount", "300");
        }
        return collectAmount;
    }

    /**
     * Validates the number, then the amount: a blank amount is rejected; otherwise, unless
     * isLocalPay holds, the amount may not exceed the balance (balance "1,000" with AMOUNT "1500"
     * fails) or fall below the minimum (5 against a minimum of 10 shows the alert with "XXXX"
     * replaced by "10"). postPayment builds its own payload from the same fields once the user
     * confirms.
     */
    private void btnPayment_OnClick() {
        if (isCorrectPhone()) {
            String collectAmount = getMinmum(1);
            if (AMOUNT.isEmpty() || AMOUNT.trim().equals("") || txtAmount.getText().toString().trim().equals("")) {
                WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, MobilePaymentActivity.ctx.getResources().getString(R.string.act_wrong_amount)
                        , ctx.getResources().getString(R.string.act_warning));
                btnPayment.setEnabled(true);
                return;
            } else {
                double tmpAmount = Double.parseDouble(AMOUNT);
                double balance = Double.parseDouble(WebAPIAsync.USERBAL.replace(",", ""));
                if ((balance - tmpAmount) < 0.0 && !isLocalPay(txtPhoneNo.getText().toString())) {
                    btnPayment.setEnabled(true);
                    WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, MobilePaymentActivity.ctx.getResources().getString(R.string.act_wrong_balance)
                            , ctx.getResources().getString(R.string.act_fail));
                    btnPayment.setEnabled(true);
                    return;
                } else if (tmpAmount < Double.parseDouble(collectAmount) && !isLocalPay(txtPhoneNo.getText().toString())) { //< minimum
                    btnPayment.setEnabled(true);
                    WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, ctx.getResources().getString(R.string.act_collect_alert).replace("XXXX", collectAmount), ctx.getResources().getString(R.string.act_warning));
                    btnPayment.setEnabled(true);
                    return;
                }
            }
            try {
                String seperator = ctx.getResources().getString(R.string.smstext_parser);
                String ExtenNo = Crypto.getDeviceESN(MobilePaymentActivity.ctx);
                String strSMS = WebAPIAsync.USERPWD + seperator + "*SEQUNCE*" + seperator + txtPhoneNo.getText().toString() + seperator + AMOUNT + seperator + ExtenNo + seperator + MobileType + seperator + txtData2.getText().toString();
                ConfirmPostAlert(strSMS, TITLE);
            } catch (Exception ex) {
                WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, MobilePaymentActivity.ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                btnPayment.setEnabled(true);
                ex.printStackTrace();
            }
        } else {
            btnPayment.setEnabled(true);
        }
    }

    /**
     * The first two digits choose the cost id, service name, toolbar colours and amount hint, and
     * the default-pay box shows only for 77. An unknown two-digit prefix resets the cost id to "0"
     * and trims the text to its leading "7" with the cursor after it ("79" becomes "7"), or else
     * clears it; a single character other than "7" is cleared. These setText calls fire the
     * watcher again with shorter text.
     */
    private void setLogo(String inputStr) {
        if (inputStr.length() >= 2) {
            chkPayDefault.setVisibility(View.INVISIBLE);
            switch (inputStr.substring(0, 2)) {
                case "73": // MTN
                    TransId = "8";
                    Service_Name = ctx.getResources().getString(R.string.ac_oper_type2);
                    txtAmount.setHint(ctx.getResources().getString(R.string.lyt_amount_title));
                    toolbar.setBackgroundColor(getResources().getColor(R.color.GoldenBar));
                    txtTitle.setTextColor(getResources().getColor(R.color.black));
                    break;

                case "71": //SabaFon
                    TransId = "9";
                    Service_Name = ctx.getResources().getString(R.string.ac_oper_type3);
                    txtAmount.setHint(ctx.getResources().getString(R.string.lyt_amount_title));
                    toolbar.setBackgroundColor(getResources().getColor(R.color.blue1));
                    txtTitle.setTextColor(getResources().getColor(R.color.white));
                    break;

                case "77": // Yemen
                    chkPayDefault.setVisibility(View.VISIBLE);
                    if (chkPayDefault.isChecked()) {
                        TransId = "54";
                    } else {
                        TransId = "5";
                    }
                    Service_Name = ctx.getResources().getString(R.string.ac_oper_type1);
                    toolbar.setBackgroundColor(getResources().getColor(R.color.red1_yem11));
                    txtTitle.setTextColor(getResources().getColor(R.color.white));
                    txtAmount.setHint(ctx.getResources().getString(R.string.lyt_mobile_amount_title).replace("XXXX", getMinmum(0)));
                    break;
                case "70": //YTel
                    TransId = "10";
                    txtAmount.setMaxLength(30);
                    Service_Name = ctx.getResources().getString(R.string.ac_oper_type4);
                    toolbar.setBackgroundColor(getResources().getColor(R.color.poplar));
                    txtTitle.setTextColor(getResources().getColor(R.color.white));
                    break;

                default:
                    TransId = "0";
                    if (txtPhoneNo.getText().toString().startsWith("7")) {
                        txtPhoneNo.setText(inputStr.substring(0, 1));
                        txtPhoneNo.setSelection(1);
                    } else txtPhoneNo.setText("");
                    ResetColors();
                    break;
            }
        } else if (inputStr.length() >= 1) {
            ResetColors();
            chkPayDefault.setVisibility(View.INVISIBLE);
            if (!inputStr.substring(0, 1).equals("7")) {
                txtPhoneNo.setText("");
            }
        } else {
            chkPayDefault.setVisibility(View.INVISIBLE);
            ResetColors();
        }
    }

    /**
     * Restores the default toolbar colour, white title text and the plain amount hint.
     */
    private void ResetColors() {
        toolbar.setBackgroundColor(getResources().getColor(R.color.appColor));
        txtTitle.setTextColor(getResources().getColor(R.color.white));
        txtAmount.setHint(ctx.getResources().getString(R.string.lyt_amount_title));
    }

    /**
     * Hides the keyboard, then rejects an empty number, one not 9 characters long, one starting
     * 7786, one not starting with 7, and the four numbers made of one repeated digit. Valid
     * numbers get the amount field set up by prefix: 77 is numeric up to 5 characters, locked to a
     * list when isYMBFawry holds; 73 is locked to its list; 71 allows free entry when isSabaByRial
     * holds or the line is postpaid; 70 allows free numeric entry up to 30. This runs before every
     * query and payment, so the field setup is applied again each time.
     */
    private boolean isCorrectPhone() {
        WebAPIAsync.HideSoftKeyboard(this);
        String inNumber = txtPhoneNo.getText().toString();
        if (inNumber.isEmpty() || inNumber.trim().equals("")) {
            WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, MobilePaymentActivity.ctx.getResources().getString(R.string.act_wrong_phone)
                    , ctx.getResources().getString(R.string.act_warning));
            return false;
        } else if (inNumber.length() != 9) {
            WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, MobilePaymentActivity.ctx.getResources().getString(R.string.act_wrong_phone)
                    , ctx.getResources().getString(R.string.act_warning));
            return false;
        } else if (inNumber.substring(0, 4).equals("7786")) {
            WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, MobilePaymentActivity.ctx.getResources().getString(R.string.act_charging_number_alert)
                    , ctx.getResources().getString(R.string.act_warning));
            return false;
        } else if (inNumber.substring(0, 1).equals("7") && !inNumber.equals("777777777") && !inNumber.equals("733333333") && !inNumber.equals("711111111") && !inNumber.equals("700000000")) {
            txtAmount.setEditable(true);
            if (inNumber.substring(0, 2).equals("77")) {
                txtAmount.setMaxLength(5);
                txtAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
                if(isYMBFawry(inNumber)){
                    InitSpnner(true, "YMFAWRY");
                    txtAmount.setEditable(false);
                }
                if(isLocalPay(txtPhoneNo.getText().toString())){
                    String collectAmount = DB.GetServiceMinmums("MinmumRialMobYMCollAmount", "100");
                    txtAmount.setHint(ctx.getResources().getString(R.string.lyt_mobile_amount_title).replace("XXXX", collectAmount));
                }
            } else if (inNumber.substring(0, 2).equals("73")) {
                txtAmount.setHint(ctx.getResources().getString(R.string.lyt_mobile_amount_title).replace("XXXX", getMinmum(0)));
                InitSpnner(true, "MTNPAY");
                txtAmount.setMaxLength(5);
                txtAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
                txtAmount.setEditable(false);
            } else if (inNumber.substring(0, 2).equals("71")) {
                txtAmount.setInputType(InputType.TYPE_CLASS_TEXT);
                if(isSabaByRial()||MobileType.equals("1")){
                    txtAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
                    txtAmount.setHint(ctx.getResources().getString(R.string.lyt_mobile_amount_title).replace("XXXX", getMinmum(0)));
                    txtAmount.setMaxLength(20);
                    txtAmount.setEditable(true);
                }else {
                    InitSpnner(true, "SFPAY");
                    txtAmount.setHint(ctx.getResources().getString(R.string.lyt_mobile_amount_title).replace("XXXX", getMinmum(1)));
                    txtAmount.setMaxLength(20);
                    txtAmount.setEditable(false);
                }
            } else if (inNumber.substring(0, 2).equals("70")) {
                InitSpnner(false, "");
                txtAmount.setMaxLength(30);
                txtAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                txtAmount.setEnable(true);
                txtAmount.setMaxLength(20);
                txtAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        } else {
            WebAPIAsync.showAlertDialog(MobilePaymentActivity.ctx, MobilePaymentActivity.ctx.getResources().getString(R.string.act_wrong_phone)
                    , ctx.getResources().getString(R.string.act_warning));
            return false;
        }
        return true;
    }

    /**
     * Runs only when WebAPIAsync.isPermitted allows it: the placeholder is replaced with the next
     * sequence number, the whole string is encrypted with ENCKEY, and three parameters are posted
     * with PostMethod "QueryBalance". On success the progress dialog stays up until
     * OnWebPostResult or OnWebPostFail closes it; on refusal or error it is closed here.
     */
    public void postQueryBalance(String inURL, String strData) {

        if (WebAPIAsync.isPermitted(ctx, 1)) {
            String OperationType = "QueryBalance";

            strData = strData.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
            try {

                String[] params = new String[3];
                params[0] = OperationType;

                params[1] = "UserID;" + inURL;
                strData = "UserToken;" + (Crypto.Encrypt(strData, WebAPIAsync.ENCKEY));

                params[2] = strData;

                postAsync = new WebAPIAsync(this);
                postAsync.PostMethod = OperationType;

                postAsync.execute(params);

                return;
            } catch (Exception ex) {
                ex.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        }
        dismiss();
    }

    /**
     * Proceeds when CheckPaySettings returns false, which the body shown here always does. Two
     * tokens are encrypted: the user token carries the password, sequence, service name
     * (DoPaymentDefault when the box is checked) and device id; the operation token carries phone,
     * AMOUNT, type ("0" when empty) and both detail labels, with the dotted placeholder text
     * replaced by "0.00".
     */
    public void postPayment() {
        if (!CheckPaySettings(txtPhoneNo.getText().toString(), txtAmount.getText().toString())) {
            String serviceCode = "";
            boolean isDef = chkPayDefault.isChecked();
            serviceCode = ((isDef) ? "DoPaymentDefault" : "DoPayment");
            String strSMS = WebAPIAsync.USERPWD + ctx.getResources().getString(R.string.smstext_parser) + WebAPIAsync.SEQ() + ctx.getResources().getString(R.string.smstext_parser) + serviceCode + ctx.getResources().getString(R.string.smstext_parser) + Crypto.getDeviceESN(ctx);
            //Token data
            String paydata = txtPhoneNo.getText().toString() + ctx.getResources().getString(R.string.smstext_parser) + AMOUNT +
                    ctx.getResources().getString(R.string.smstext_parser) + (MobileType.equals("") ? "0" : MobileType) + ctx.getResources().getString(R.string.smstext_parser) + txtDataM.getText().toString().replace(".................", "0.00") +
                    ctx.getResources().getString(R.string.smstext_parser) + txtData2.getText().toString().replace(".................", "0.00");

            try {
                String[] params = new String[4];
                params[0] = App.iService;

                params[1] = "UserID;" + WebAPIAsync.USERID;
                strSMS = "UserToken;" + (Crypto.Encrypt(strSMS, WebAPIAsync.ENCKEY));
                paydata = "OperationToken;" + (Crypto.Encrypt(paydata, WebAPIAsync.ENCKEY));

                params[2] = strSMS;
                params[3] = paydata;

                postAsync = new WebAPIAsync(this);
                postAsync.PostMethod = params[0];

                postAsync.execute(params);

                return;
            } catch (Exception ex) {
                ex.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        } else {
            dismiss();
        }
    }

    /**
     * Null check needed because no progress dialog exists until the first query or payment.
     */
    private void dismiss() {
        if (progress != null) progress.dismiss();
    }

    /**
     * The worker thread only sends a message; the handler was created with the activity on the UI
     * thread, so the card buttons are built there.
     */
    protected void loadCards() {
        new Thread() {
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Loads the cards for the list key from getType, picks a button style per key, and lays them
     * out four to a row: ten cards give rows starting at 0, 4 and 8, and the last row fills only
     * its first two slots. Each button carries its CardItem in its tag for SelectedCard.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String cType = MobilePaymentActivity.this.getType();
            MobilePaymentActivity.this.CARDS = MobilePaymentActivity.this.DB.GetPayList(cType);
            if (MobilePaymentActivity.this.CARDS != null) {
                int pos;
                try {
                    int color = ctx.getResources().getColor(R.color.GhostWhite);
                    Drawable back = ctx.getResources().getDrawable(R.drawable.buttonstyle_card);
                    switch (cType) {
                        case "SFPAY":
                            back = ctx.getResources().getDrawable(R.drawable.border_button_sbf);
                            break;
                        case "MTNPAY": //MTN
                            color = ctx.getResources().getColor(R.color.black);
                            back = ctx.getResources().getDrawable(R.drawable.border_button_mtn);
                            break;
                        case "YMPAY1":
                            back = ctx.getResources().getDrawable(R.drawable.border_button_ymb);
                            break;
                        case "YMPAY2":
                            back = ctx.getResources().getDrawable(R.drawable.border_button_ymb);
                            break;

                        case "YTPAY": //YTL
                            back = ctx.getResources().getDrawable(R.drawable.border_button_ytl);
                            break;

                        default:
                            break;
                    }
                    WebAPIAsync.HideSoftKeyboard((Activity) ctx);

                    tableLayout.removeAllViews();
                    pos = 0;
                    // Four card buttons per table row
                    while (pos < CARDS.length) {
                        TableRow trXCurrentRow = (TableRow) View.inflate(ctx, R.layout.item_charging, null);
                        Button btnAdd = trXCurrentRow.findViewById(R.id.btn_card_a);
                        btnAdd.setBackground(back);
                        btnAdd.setTextColor(color);
                        btnAdd.setText(CARDS[pos].getCardName());
                        btnAdd.setTag(CARDS[pos]);
                        WebAPIAsync.setButtonFont(ctx, btnAdd, "a1.ttf", 28.0f);
                        btnAdd.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                CardItem dbCard = (CardItem) v.getTag();
                                SelectedCard(dbCard);
                            }
                        });
                        if (CARDS.length > pos + 1) {
                            btnAdd = trXCurrentRow.findViewById(R.id.btn_card_b);
                            btnAdd.setBackground(back);
                            btnAdd.setText(CARDS[pos + 1].getCardName());
                            btnAdd.setTag(CARDS[pos + 1]);
                            btnAdd.setTextColor(color);
                            WebAPIAsync.setButtonFont(ctx, btnAdd, "a1.ttf", 28.0f);
                            btnAdd.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    SelectedCard((CardItem) v.getTag());
                                }
                            });
                        }
                        if (CARDS.length > pos + 2) {
                            btnAdd = trXCurrentRow.findViewById(R.id.btn_card_c);
                            btnAdd.setText(CARDS[pos + 2].getCardName());
                            btnAdd.setTag(CARDS[pos + 2]);
                            btnAdd.setBackground(back);
                            btnAdd.setTextColor(color);
                            WebAPIAsync.setButtonFont(ctx, btnAdd, "a1.ttf", 28.0f);
                            btnAdd.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    SelectedCard((CardItem) v.getTag());
                                }
                            });
                        }
                        if (CARDS.length > pos + 3) {
                            btnAdd = trXCurrentRow.findViewById(R.id.btn_card_d);
                            btnAdd.setText(CARDS[pos + 3].getCardName());
                            btnAdd.setTag(CARDS[pos + 3]);
                            btnAdd.setBackground(back);
                            btnAdd.setTextColor(color);
                            WebAPIAsync.setButtonFont(ctx, btnAdd, "a1.ttf", 28.0f);
                            btnAdd.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    SelectedCard((CardItem) v.getTag());
                                }
                            });
                        }
                        tableLayout.addView(trXCurrentRow);
                        pos += 4;
                    }
                } catch (Exception e) {
                    Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                tableLayout.refreshDrawableState();
            }
        }
    };

    private View.OnClickListener tablerowOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        }
    };

    /**
     * Maps the prefix to a list key: 77, 73 and 71 each have a fixed key, and any other prefix
     * gets "YTPAY" plus MobileType, so a type of "2" gives "YTPAY2".
     */
    private String getType() {
        String sevType = txtPhoneNo.getText().toString().substring(0, 2);
        if (txtPhoneNo.getText().toString().substring(0, 2).equals("77"))
            sevType = "YMFAWRY";
        else if (txtPhoneNo.getText().toString().substring(0, 2).equals("73"))
            sevType = "MTNPAY";
        else if (txtPhoneNo.getText().toString().substring(0, 2).equals("71"))
            sevType = "SFPAY";
        else if (txtPhoneNo.getText().toString().substring(0, 2).equals("77"))
            sevType = "YMPAY" + MobileType;
        else
            sevType = "YTPAY" + MobileType;

        return sevType;
    }

    /**
     * Setting the text fires the amount watcher, which updates AMOUNT and the spelled-out label.
     */
    private void SelectedCard(CardItem dbCard) {
        txtAmount.setText(dbCard.getCardAmount());
    }

    /**
     * True only when the first active settings row for prefix 71 has ServiceType "1".
     */
    private boolean isSabaByRial(){
        PaySet = DB.getActiveSettings("71");
        if (PaySet != null && PaySet.getCount() > 0 && PaySet.moveToNext()) {
            if (PaySet.getString(PaySet.getColumnIndex("ServiceType")).equals("1")) {
                return true;
            }
        }
        return false;
    }


    /**
     * True only for 77 numbers whose first active settings row has a ServiceType other than "1".
     */
    private boolean isYMBFawry(String phoneNo) {

        PaySet = DB.getActiveSettings(phoneNo.substring(0, 2));
        if (PaySet != null && PaySet.getCount() > 0 && PaySet.moveToNext()) {
            if(phoneNo.substring(0, 2).equals("77")) {
                if (!PaySet.getString(PaySet.getColumnIndex("ServiceType")).equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when any active settings row exists for the prefix; the cursor is closed on both paths.
     */
    private boolean isLocalPay(String phoneNo) {
        PaySet = DB.getActiveSettings(phoneNo.substring(0, 2));
        if (PaySet != null && PaySet.getCount() > 0) {
            while (PaySet.moveToNext()) {
                PaySet.close();
                return true;
            }
        }
        if (PaySet != null) PaySet.close();
        return false;
    }

    /**
     * Returns the channel column of the first active settings row for the prefix, or the app name
     * when no such row exists.
     */
    private String getChannel(String phoneNo) {
        PaySet = DB.getActiveSettings(phoneNo.substring(0, 2));
        if (PaySet != null && PaySet.getCount() > 0) {
            while (PaySet.moveToNext()) {
                return PaySet.getString(PaySet.getColumnIndex(ctx.getResources().getString(R.string.i_channel)));
            }
        }
        return ctx.getResources().getString(R.string.app_name);
    }

    /**
     * Appends an encoded "#" and a comma to the given string and starts a direct call, which needs
     * the CALL_PHONE permission; the Bundle passed as start options is empty.
     */
    public void StartUSSD(String inPhone) {
        String telnumber = inPhone;
        Uri number = Uri.parse(telnumber + Uri.encode("#") + ",");
        Intent callIntent = new Intent(Intent.ACTION_CALL, number);
        startActivity(callIntent, new Bundle(15));
    }

    /**
     * Requests the receipt for APP_ID, which is encrypted as the operation token. A reply starting
     * with "OK#" carries HTML: when the system WebView package is missing the HTML text itself is
     * handed to RepViewerActivity, otherwise it is saved to a file named "bond" and that result is
     * passed instead; any other reply is shown in full as a failure.
     */
    private void DoPrint() {
        String seperator = ctx.getResources().getString(R.string.smstext_parser);
        String strSMS = WebAPIAsync.USERPWD + seperator + WebAPIAsync.SEQ() + seperator + "GetReciet" + seperator + Crypto.getDeviceESN(ctx);

        try {
            String[] params = new String[4];
            params[0] = App.iService;

            params[1] = "UserID;" + WebAPIAsync.USERID;
            strSMS = "UserToken;" + (Crypto.Encrypt(strSMS, WebAPIAsync.ENCKEY));
            String paydata = "OperationToken;" + (Crypto.Encrypt(APP_ID, WebAPIAsync.ENCKEY));

            params[2] = strSMS;
            params[3] = paydata;

            WebAPIAsync async = new WebAPIAsync(new WebListener() {
                @Override
                public void OnWebPostResult(String s, String s1) {
                    dismiss();
                    String flag = s1.substring(0, 3);
                    String HtmlData = s1.substring(3, s1.length());
                    if (flag.toUpperCase().equals("OK#")) {
                        if (!DataHelper.isAppInstalled(ctx, "com.google.android.webview")) {
                            RepViewerActivity.isAppInstalled = false;
                            RepViewerActivity.HTMLTEXT = HtmlData;

                        } else {
                            RepViewerActivity.isAppInstalled = true;
                            RepViewerActivity.HTMLTEXT = DataHelper.saveStringToHtmlFile(ctx, "bond", HtmlData);
                        }

                        RepViewerActivity.TITLE = ctx.getResources().getString(R.string.act_oper_print);
                        Intent intent = new Intent(ctx, RepViewerActivity.class);
                        ctx.startActivity(intent);

                    } else
                        WebAPIAsync.showAlertDialog(ctx, s1, ctx.getResources().getString(R.string.act_fail));
                }

                @Override
                public void OnWebPostSent(String s) {

                }

                @Override
                public void OnWebPostFail() {
                    dismiss();
                }
            });
            async.PostMethod = params[0];
            async.execute(params);

            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Returns false, so postPayment always goes ahead with the post.
     */
    private boolean CheckPaySettings(String sPhoneNo, String CollectAmount) {
        boolean isMaintenance = false;
        return isMaintenance;
    }
}

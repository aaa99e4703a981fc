/*
 * Lets the user enter a subscriber number, query its details and balance from a web service, and
 * then pay an amount against it. Typing a full-length number, or picking a contact through
 * SearchActivity, calls CheckDataQuery, then startQuery and postQueryBalance. The reply comes back
 * through WebAPIAsync to OnWebPostResult, which fills the detail labels, sets the minimum amount
 * and, for service "025", loads offer rows from the local database. A payment goes from
 * btnPayment_OnClick through ConfirmPostAlert and Conf to postPaymentYTC; on success the receipt
 * can be fetched by DoPrint. The static TITLE and PAYTYPE must be set before the activity starts,
 * and setControlStatus switches the screen between entering a number and entering an amount.
 */
package com.fenrirel.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.DialogListener;
import com.valvino.lib.SpelNumber;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.iDialog;
import com.valvino.lib.iDialogView;

public class TelePaymentActivity extends BaseActivity implements WebListener {
    /**
     * Chosen in onCreate from PAYTYPE: "025" for "3", "001" for "4", otherwise empty. It goes into
     * both request tokens, selects the active-settings row and picks the record type ("11" or "1")
     * for the daily duplicate check.
     */
    private String ServiceId = "";
    /**
     * Set to this instance in onCreate. Every method, the worker threads and the dialog listeners
     * reach resources and start activities through it, so it points at whichever instance was
     * created last.
     */
    public static Context ctx;
    public static String ITEMID;
    /**
     * Shown in the toolbar, passed to SearchActivity and used as the first value of the
     * confirmation dialog and of the stored operation record.
     */
    public static String TITLE;
    /**
     * Must be non-null before onCreate runs, because onCreate calls equals on it to choose
     * ServiceId.
     */
    public static String PAYTYPE;
    public static boolean isActive;
    /**
     * Minimum payment taken from field 6 of the last query reply, with commas removed. A value of
     * 0 makes btnPayment_OnClick fall back to the database minimum for the service.
     */
    @SuppressWarnings("CanBeFinal")
    private double MINAMOUNT = 0;
    private TextView txtTitle;
    private EditText txtPhoneNo;
    private EditText txtAmount;
    private TextView txtData1;
    private TextView txtData2;
    private TextView txtData3;
    private TextView txtTitle1;
    private TextView txtTitle2;
    private TextView txtTitle3;
    private ImageButton btnCopy;
    private ImageButton loadButton;
    private Button btnPayment;
    private Button btnQuery;
    private Button btnReset;
    private TableLayout tableLayout;
    /**
     * Replaced on every query and payment request; this activity is the listener, so both replies
     * arrive in OnWebPostResult.
     */
    private WebAPIAsync postAsync;
    /**
     * Operation id from field 2 of a successful payment reply. DoPrint encrypts it as the
     * OperationToken, and btnReset_OnClick clears it.
     */
    private String APP_ID;
    // Progress Dialog Object
    ProgressDialog progress;
    private TextView txtAmountText;
    /**
     * Filled by the contact lookup in the phone watcher, by the contact picker, or by field 7 of a
     * query reply, the last only while the label is still empty.
     */
    private TextView txtSubcriberName;

    @Override
    public void onStop() {
        super.onStop();
        // Cleared when the activity stops; nothing in this class sets it back to true.
        isActive = false;
    }

    /**
     * Binds the views and wires the listeners. It maps PAYTYPE to ServiceId, lays out the detail
     * labels for that service, registers the contact-picker callback and starts in the
     * number-entry state. txtSubcriberName is looked up after the phone watcher is attached, so
     * the watcher must not fire on a full number before that point.
     */
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_telepayment);
        ctx = this;
        txtTitle = toolbar.findViewById(R.id.title_text);
        tableLayout = (TableLayout) findViewById(R.id.tableOffers);
        txtData1 = (TextView) findViewById(R.id.lbl_data1);
        txtData2 = (TextView) findViewById(R.id.lbl_data2);
        txtData3 = (TextView) findViewById(R.id.lbl_data3);
        txtTitle1 = (TextView) findViewById(R.id.lbl_title1);
        txtTitle2 = (TextView) findViewById(R.id.lbl_title2);
        txtTitle3 = (TextView) findViewById(R.id.lbl_title3);
        txtAmountText = (TextView) findViewById(R.id.lbl_amounttext);
        btnReset = (Button) findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnReset_OnClick();
            }
        });
        btnQuery = (Button) findViewById(R.id.btn_query);
        btnQuery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckDataQuery();
            }
        });
        btnPayment = (Button) findViewById(R.id.btn_payment);
        btnPayment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnPayment_OnClick();
            }
        });
        txtPhoneNo = (EditText) findViewById(R.id.txt_phoneno);
        txtPhoneNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // setLogo("") does nothing, so an empty field only leaves the logo untouched;
                // non-empty text first goes through setLogo, which may clear a number with a bad
                // leading digit.
                if (s == null || s.equals("") || s.length() == 0) {
                    setLogo("");
                } else {
                    setLogo(s.toString());
                    // A full number is either 7 characters starting with 9, such as "9123456", or
                    // any 8 characters, such as "01234567". Either one triggers the automatic
                    // query.
                    boolean isCell = s.toString().subSequence(0, 1).equals("9") && s.toString().length() == 7;
                    if (s.toString().length() == 8 || isCell) {
                        // The name is looked up before the query, so field 7 of the reply only
                        // fills it when the lookup found nothing.
                        txtSubcriberName.setText(DataHelper.getContactName(ctx, s.toString()));
                        CheckDataQuery();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //Set Length Filter
        InputFilter[] filters = {new InputFilter.LengthFilter(8)};
        // Limits typing, and any text set in code, to 8 characters, the longest length the phone
        // rules accept.
        txtPhoneNo.setFilters(filters);
        txtTitle.setText(TITLE);
        // Each branch sets the details-column placeholder. Only PAYTYPE "4" also collapses the
        // second column through initTitles.
        if (PAYTYPE.equals("3")) {
            ServiceId = "025";
            txtData3.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        } else if (PAYTYPE.equals("4")) {
            ServiceId = "001";
            txtData3.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
            initTitles();
        } else {
            ServiceId = "";
            txtData3.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        }
        txtData2.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        txtAmount = (EditText) findViewById(R.id.txt_amount);
        txtAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Writes the amount out in words below the field. Text that does not parse as a
                // double, such as a lone ".", clears the words instead of failing.
                if (s == null || s.equals("") || s.length() == 0) {
                    txtAmountText.setText("");
                } else {
                    try {
                        // Double.parseDouble accepts forms like "1e3", which are spelled as 1000.
                        txtAmountText.setText(SpelNumber.NumToStr(Double.parseDouble(s.toString())));
                    } catch (NumberFormatException e) {
                        txtAmountText.setText("");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ImageButton btnBack = toolbar.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadButton = (ImageButton) findViewById(R.id.btn_load_contacts);
        loadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadContactActivity(txtTitle.getText().toString());
            }
        });

        btnCopy = (ImageButton) findViewById(R.id.btn_copy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Copying only works while the number field is locked, that is after a query
                // succeeded. The button stays enabled only when CopyText returns false.
                if (!txtPhoneNo.isEnabled())
                    btnCopy.setEnabled(!WebAPIAsync.CopyText(ctx, txtPhoneNo));
            }
        });

        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
        // Number-entry state: the number and contact picker are enabled; amount, pay and copy are
        // disabled until a query succeeds.
        setControlStatus(true, false);
        txtSubcriberName = (TextView) findViewById(R.id.txt_contact_name);
        // Runs when a contact is picked. Its default phone is stripped of spaces, dashes and
        // parentheses, so "(01) 234-567" becomes "01234567", a valid 8-digit number.
        SearchActivity.OnSelectedItem(new SelectItemListener() {
            @Override
            public void OnSelectedItem(ContactItem contactItem) {
                @SuppressWarnings("UnusedAssignment") String temp = contactItem.getContactName();
                String phone = contactItem.getDefaultPhone();
                temp = phone.replace(" ", "")
                        .replace("-", "")
                        .replace("(", "")
                        .replace(")", "");
                // Strip the international prefix, keeping the last nine digits
                if (temp.startsWith("00967") || temp.startsWith("967") || temp.startsWith("+967"))
                    temp = temp.substring(temp.length() - 9, temp.length());
                // The name is set before the number because setting the number fires the phone
                // watcher. For a full-length number, the watcher replaces this name with
                // DataHelper.getContactName's result and starts the query.
                txtSubcriberName.setText(contactItem.getContactName());
                txtPhoneNo.setText(temp);
            }
        });
        // Service "025" shows the second column and an expiry-date title; every other service
        // hides the second column but keeps its space, unlike initTitles.
        if (ServiceId.equals("025")) {
            txtTitle3.setText(ctx.getResources().getString(R.string.act_expire_date));
            txtData2.setVisibility(View.VISIBLE);
            txtTitle2.setVisibility(View.VISIBLE);
        } else {
            txtTitle3.setText(ctx.getResources().getString(R.string.act_query_title3));
            txtData2.setVisibility(View.INVISIBLE);
            txtTitle2.setVisibility(View.INVISIBLE);
        }
        txtPhoneNo.requestFocus();
    }

    /**
     * USERBAL must hold a number, optionally with comma grouping. For example, "1,250" parses to
     * 1250, which is at least 10, so the query starts; "9" shows the low-balance alert.
     */
    private void CheckDataQuery() {
        if (Double.parseDouble(WebAPIAsync.USERBAL.replace(",", "")) >= 10) {
            startQuery();
        } else {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
        }
    }

    private void loadContactActivity(final String title) {
        // Runs on a worker thread so it can wait for SearchActivity.ISDONE without blocking the
        // UI, polling every 10 ms.
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!SearchActivity.ISDONE) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The statics are set before the intent starts so SearchActivity can read them
                // while it is created.
                SearchActivity.TYPE = 4;
                SearchActivity.TITLE = TITLE;
                SearchActivity.FILTERVALUES = new String[]{"", "0%"};
                Intent mainIntent = new Intent();
                mainIntent = new Intent(TelePaymentActivity.ctx, SearchActivity.class);
                // The activity is started from the worker thread through the static ctx, with
                // FLAG_ACTIVITY_NEW_TASK added to the intent.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                TelePaymentActivity.ctx.startActivity(mainIntent);
            }
        });
        t.start();
    }

    /**
     * Setting weight and width to 0 makes the second title and data column take no space in their
     * LinearLayout. setVisibility(INVISIBLE) alone would still reserve that space.
     */
    private void initTitles() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) txtTitle2.getLayoutParams();
        params.weight = 0;
        params.width = 0;
        txtTitle2.setLayoutParams(params);
        txtTitle2.setVisibility(View.INVISIBLE);

        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) txtData2.getLayoutParams();
        params1.weight = 0;
        params1.width = 0;
        txtData2.setLayoutParams(params1);
        txtData2.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a plain yes/no question. Yes locks every control and sends the payment; No returns to
     * the amount-entry state.
     */
    private void ConfirmPostAlertx(final String cPost, String typ) {
        iDialog.OnSelect(new DialogListener() {
            @Override
            public void OnSelected(boolean res) {
                if (res) {
                    WebAPIAsync.CONTEXT = ctx;
                    setControlStatus(false, false);
                    postPaymentYTC(WebAPIAsync.USERID, cPost);
                } else {
                    setControlStatus(false, true);
                }
            }
        });
        iDialog.showQuestionDialog(ctx,
                ctx.getResources().getString(R.string.act_smsAlertMessage) + " " + typ + ctx.getResources().getString(R.string.act_qMark),
                ctx.getResources().getString(R.string.act_warning),
                ctx.getResources().getString(R.string.act_yes),
                ctx.getResources().getString(R.string.act_no));
    }

    /**
     * Reads the channel column, named by R.string.i_channel, from the first active-settings row
     * for ServiceId. The cursor is closed before returning, and the app name is the fallback when
     * no row exists.
     */
    private String getChannel() {
        DBHelper dbHelper = new DBHelper(ctx);
        Cursor cursor = dbHelper.getActiveSettings(ServiceId);
        boolean found = false;
        String channel = null;
        if (cursor != null && cursor.getCount() > 0)
            if (cursor.moveToNext()) {
                found = true;
                channel = cursor
                        .getString(cursor
                                .getColumnIndex(ctx.getResources()
                                        .getString(R.string.i_channel)));
            }
        if (cursor != null)
            cursor.close();
        if (found)
            return channel;
        // Reached when the cursor is null, empty or cannot move to a row.
        return ctx.getResources().getString(R.string.app_name);
    }

    private void ConfirmPostAlert(final String cPost, String typ) {
        // The flag is true when isFoundInDaily returns an empty string, meaning no earlier record
        // matches this number. Type "11" is used for service "025" and "1" for the others, the
        // same types that OnWebPostResult stores after a payment.
        boolean isDuplicated = true;
        if (ServiceId.equals("025"))
            isDuplicated = new DBHelper(ctx).isFoundInDaily(txtPhoneNo.getText().toString(), "11", true).equals("");
        else
            isDuplicated = new DBHelper(ctx).isFoundInDaily(txtPhoneNo.getText().toString(), "1", true).equals("");
        // A match leads to a warning that cannot be cancelled, so the user must press Yes to
        // continue to Conf or No to return to the amount-entry state.
        if (!isDuplicated) {
            AlertDialog.Builder alert = new AlertDialog.Builder(
                    new ContextThemeWrapper(ctx, R.style.AlertDialogPrivate), 0);
            alert.setTitle(ctx.getResources().getString(R.string.act_important_warning));
            alert.setMessage(ctx.getResources().getString(R.string.lyt_doublcate_alert) + ctx.getResources().getString(R.string.act_qMark));
            alert.setPositiveButton(ctx.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Conf(cPost);
                }
            });
            alert.setNegativeButton(ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setControlStatus(false, true);
                }
            });
            alert.create();
            alert.setCancelable(false);
            alert.show();
        } else {
            Conf(cPost);
        }
    }

    private void Conf(final String cPost) {
        // CostMan.GetCost is asked with type "12" for service "025" and "11" otherwise. Elements 0
        // and 1 of its result are compared to decide whether a difference row is shown.
        String[] amounts = CostMan.GetCost(ctx, txtAmount.getText().toString(), ServiceId.equals("025") ? "12" : "11");
        String[] values = new String[0];
        // With amounts ["1000", "1050"], the dialog values are title, number, "1050", "50.0" and
        // "1000", then the channel. With equal amounts, the difference row is left out and five
        // values are shown.
        if (!amounts[1].equals(amounts[0]))
            values = new String[]{TITLE, txtPhoneNo.getText().toString(), amounts[1], String.valueOf(Math.abs(Double.parseDouble(amounts[1]) - Double.parseDouble(amounts[0]))), amounts[0], getChannel()};
        else
            values = new String[]{TITLE, txtPhoneNo.getText().toString(), amounts[1], amounts[0], getChannel()};
        // The two currency labels are passed as the dialog's value descriptions.
        String[] descs = new String[]{ctx.getResources().getString(R.string.act_rial), ctx.getResources().getString(R.string.act_rial)};
        iDialogView.OnSelect(new DialogListener() {
            @Override
            public void OnSelected(boolean res) {
                if (res) {
                    WebAPIAsync.CONTEXT = ctx;
                    setControlStatus(false, false);
                    postPaymentYTC(WebAPIAsync.USERID, cPost);
                } else {
                    setControlStatus(false, true);
                }
            }
        });
        iDialogView.showQuestionDialog(ctx, values, descs,
                ctx.getResources().getString(R.string.act_warning),
                ctx.getResources().getString(R.string.act_continue),
                ctx.getResources().getString(R.string.act_cancel));
    }

    /**
     * Like Conf, but shows the entered amount in both amount rows without asking CostMan, so no
     * difference row appears.
     */
    private void ConfirmPostAlert1(final String cPost, String typ) {
        String[] values = new String[]{TITLE, txtPhoneNo.getText().toString(),
                txtAmount.getText().toString(), txtAmount.getText().toString(), getChannel()};
        String[] descs = new String[]{ctx.getResources().getString(R.string.act_rial), ctx.getResources().getString(R.string.act_rial)};
        iDialogView.OnSelect(new DialogListener() {
            @Override
            public void OnSelected(boolean res) {
                if (res) {
                    WebAPIAsync.CONTEXT = ctx;
                    setControlStatus(false, false);
                    postPaymentYTC(WebAPIAsync.USERID, cPost);
                } else {
                    setControlStatus(false, true);
                }
            }
        });
        iDialogView.showQuestionDialog(ctx, values, descs,
                ctx.getResources().getString(R.string.act_warning),
                ctx.getResources().getString(R.string.act_continue),
                ctx.getResources().getString(R.string.act_cancel));
    }

    @Override
    public void OnWebPostSent(String xmlResult) {
    }

    /**
     * progress was created by StartWatingProgress before each request sent with this activity as
     * listener, so it is non-null here.
     */
    public void OnWebPostFail() {
        progress.dismiss();
        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
    }

    /**
     * Handles replies from both QueryBalance and DoPaymentYTC, since both requests use this
     * activity as listener. It splits the reply on the smstext_parser string (String.split treats
     * it as a regular expression), checks field 0 for "OK", and then branches on the method name.
     */
    public void OnWebPostResult(String method, String webresponse) {
        progress.dismiss();
        final String smsText = ctx.getResources().getString(R.string.smstext_parser);
        final String postpaid = ctx.getResources().getString(R.string.act_serv_pstpid);
        final String prepaid = ctx.getResources().getString(R.string.act_serv_prepid);
        final String[] response = webresponse.split(smsText);
        // Method names are compared in upper case on both sides, so the letter case of the name
        // WebAPIAsync reports does not matter.
        final String queryResult = "QueryBalanceResponse".toUpperCase();
        final String paymentResult = "DoPaymentYTCResponse".toUpperCase();
        if (response[0].toUpperCase().equals("OK")) {
            if (method.toUpperCase().equals(queryResult)) {
                // Field 9, when present, is the new user balance and replaces USERBAL.
                if (response.length > 9) {
                    WebAPIAsync.USERBAL = response[9];
                    txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                }
                // For service "025", a reply with more than four fields fills the three detail
                // columns from fields 3, 1 and 4. A shorter reply hides the second column and
                // shows the line type from field 2: "1" selects the postpaid text and "2" the
                // prepaid text.
                if (ServiceId.equals("025")) {
                    String adslCollectionSMINS = new DBHelper(ctx).GetServiceMinmums("MinmumADSLCollectAmount", "600");
                    txtData1.setText(response[1]);
                    if (response.length > 4) {
                        if (response.length > 3) txtData1.setText(response[3]);
                        if (response.length > 1) {
                            txtData2.setText(response[1]);
                            txtData2.setVisibility(View.VISIBLE);
                            txtTitle2.setVisibility(View.VISIBLE);
                        }
                        if (response.length > 4) {
                            txtData3.setText(response[4]);
                            txtTitle3.setText(ctx.getResources().getString(R.string.act_expire_date));
                        }
                    } else {
                        txtData2.setVisibility(View.INVISIBLE);
                        txtTitle2.setVisibility(View.INVISIBLE);

                        txtTitle1.setText(ctx.getResources().getString(R.string.lyt_query_title2));
                        txtTitle3.setText(ctx.getResources().getString(R.string.act_mobile_type));
                        if (response[2].equals("1")) {
                            txtData3.setText(postpaid);
                        } else if (response[2].equals("2")) {
                            txtData3.setText(prepaid);
                        }
                    }
                    // Field 6 is the minimum amount. "1,500" gives MINAMOUNT 1500.0, and the hint
                    // shows "1,500" in place of XXXX. A missing or blank field 6 gives 0, and the
                    // hint then uses the database minimum, defaulting to "600".
                    MINAMOUNT = response.length <= 6 || response[6].trim().equals("") ? 0 : Double.parseDouble(response[6].replace(",", ""));
                    if (MINAMOUNT > 0)
                        txtAmount.setHint(ctx.getResources().getString(R.string.lyt_mobile_amount_title).replace("XXXX", response[6]));
                    else
                        txtAmount.setHint(ctx.getResources().getString(R.string.lyt_mobile_amount_title).replace("XXXX", adslCollectionSMINS));
                    // A name from the reply fills the label only when neither the contact lookup
                    // nor the picker has already set one.
                    if (response.length > 7 && txtSubcriberName.getText().toString().equals(""))
                        txtSubcriberName.setText(response[7]);

                    // Offers are looked up by field 1 of the reply, not by the typed number.
                    loadLocalOffers(response[1]);
                } else {
                    // Other services show no offers, so old rows are removed. Field 2 goes to the
                    // first column and field 1 to the third.
                    tableLayout.removeAllViews();
                    String haveLocalData = new DBHelper(ctx).GetServiceMinmums("MinmumLLCollectAmount", "600");
                    if (response.length > 2) txtData1.setText(response[2]);
                    txtData2.setVisibility(View.INVISIBLE);
                    txtTitle2.setVisibility(View.INVISIBLE);
                    txtTitle3.setText(ctx.getResources().getString(R.string.act_query_title3));
                    if (response.length > 1) {
                        txtData3.setText(response[1]);
                    }
                    MINAMOUNT = response.length <= 6 || response[6].trim().equals("") ? 0 : Double.parseDouble(response[6].replace(",", ""));
                    if (MINAMOUNT > 0)
                        txtAmount.setHint(ctx.getResources().getString(R.string.lyt_mobile_amount_title).replace("XXXX", response[6]));
                    else
                        txtAmount.setHint(ctx.getResources().getString(R.string.lyt_mobile_amount_title).replace("XXXX", haveLocalData));
                    if (response.length > 7 && txtSubcriberName.getText().toString().equals(""))
                        txtSubcriberName.setText(response[7]);
                }
                // Moves to the amount-entry state: the number stays locked, and amount, pay and
                // copy are enabled.
                setControlStatus(false, true);
                txtAmount.requestFocus();
                txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
            } else if (method.toUpperCase().equals(paymentResult)) {
                // The operation record and the daily entry are stored only after the server
                // confirms payment. The daily entry is what ConfirmPostAlert checks before the
                // next payment to the same number.
                new DBHelper(ctx).InsertOper(new String[]{TITLE, txtAmount.getText().toString(), txtPhoneNo.getText().toString(), "1"});
                // save phone number as local data
                if (ServiceId.equals("025"))
                    new DBHelper(ctx).isAddToDaily(txtPhoneNo.getText().toString(), "11", txtAmount.getText().toString());
                else
                    new DBHelper(ctx).isAddToDaily(txtPhoneNo.getText().toString(), "1", txtAmount.getText().toString());
                // Field 1 of a payment reply is the new balance. It is pushed to MainActivity and
                // to this screen before the success dialog shows it.
                WebAPIAsync.USERBAL = response[1];
                MainActivity.setUserbal();
                setUserbal();
                txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                ShowSuccessAlert(true);
                // Kept for the receipt; a reply with only two fields leaves the previous APP_ID in
                // place.
                if (response.length > 2) APP_ID = response[2];
                btnPayment.setEnabled(true);
            }
        } else {
            String errorMessage = "";
            // With three or more fields, the alert shows "(field 1): field 2"; fields ["FAIL",
            // "12", "Bad"] give "(12): Bad". Shorter replies show the raw response.
            if (response.length >= 3) {
                errorMessage = "(" + response[1] + "): " + response[2];
                if (!errorMessage.isEmpty())
                    WebAPIAsync.showAlertDialog(ctx, errorMessage, ctx.getResources().getString(R.string.act_fail));
            } else {
                WebAPIAsync.showAlertDialog(ctx, webresponse, ctx.getResources().getString(R.string.act_fail));
            }
            // Any failed reply returns to the number-entry state, whichever request produced it.
            setControlStatus(true, false);
        }
    }

    /**
     * OK clears the amount and queries again so the details reflect the payment. The second
     * button, labelled for printing when print is true and empty otherwise, fetches the receipt
     * first.
     */
    private void ShowSuccessAlert(boolean print) {
        iDialog.OnSelect(new DialogListener() {
            @Override
            public void OnSelected(boolean res) {
                if (res) {
                    txtAmountText.setText("");
                    txtAmount.setText("");
                    startQuery();
                } else {
                    // The query follows the receipt's reply: the reply of an async started before it would reach the
                    // query's listener (WebAPIAsync keeps one listener).
                    DoPrint();
                }
            }
        });
        // The message includes the balance just taken from the payment reply.
        iDialog.showQuestionDialog(ctx,
                ctx.getResources().getString(R.string.success_proc)
                        + "\n" + ctx.getResources().getString(R.string.act_balace) + " " + WebAPIAsync.USERBAL + " " + ctx.getResources().getString(R.string.act_rial),
                ctx.getResources().getString(R.string.act_succes),
                ctx.getResources().getString(R.string.act_ok),
                print ? ctx.getResources().getString(R.string.act_oper_print) : "");
    }

    private void StartWatingProgress() {
        // The dialog theme id is stored as a string resource and parsed to an int, so that
        // resource must hold a number. Each call replaces progress with a new dialog.
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        // Not cancellable, so the dialog stays until a reply or failure handler dismisses it.
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * Returns the screen to its starting state: empty inputs, placeholder details, the generic
     * amount hint, no offers and no name.
     */
    private void btnReset_OnClick() {
        setControlStatus(true, false);
        txtPhoneNo.setText("");
        txtAmount.setText("");
        // Clearing APP_ID stops a later receipt request from using the previous payment's id.
        APP_ID = "";
        tableLayout.removeAllViews();
        txtData1.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        txtData2.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        txtData3.setText(ctx.getResources().getString(R.string.lyt_detail_dec));
        txtAmount.setHint(ctx.getResources().getString(R.string.lyt_amount_title));
        txtSubcriberName.setText("");

        // The keyboard is requested explicitly because the number field was disabled and is
        // focused again below.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txtPhoneNo, 0);
        txtPhoneNo.requestFocus();
    }

    /**
     * enabled controls the number field and contact picker; visible controls copy, pay and the
     * amount field. The calls used are (true, false) for number entry, (false, true) after a
     * query, and (false, false) while a payment is in flight.
     */
    private void setControlStatus(boolean enabled, boolean visible) {
        txtPhoneNo.setEnabled(enabled);
        loadButton.setEnabled(enabled);
        btnCopy.setEnabled(visible);
        btnPayment.setEnabled(visible);
        txtAmount.setEnabled(visible);
    }

    /**
     * Called from the UI thread, so the Handler belongs to the main looper. The worker sleeps 1 ms
     * and then posts back, so validation, the dialog and the request all run on the UI thread
     * after the current event finishes.
     */
    private void startQuery() {
        final Handler handler = new Handler();
        final Thread t = new Thread(new Runnable() {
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
                                final String smsText = ctx.getResources().getString(R.string.smstext_parser);
                                // The query token is password, "*SEQUNCE*", number, ServiceId, "0"
                                // and device ESN, joined by the smstext_parser string. The
                                // placeholder is replaced with a fresh sequence number in
                                // postQueryBalance.
                                String cPost = WebAPIAsync.USERPWD + smsText + "*SEQUNCE*" + smsText;
                                cPost += txtPhoneNo.getText().toString() + smsText + ServiceId + smsText + "0" + smsText + Crypto.getDeviceESN(ctx);
                                // The progress dialog is shown before sending because
                                // OnWebPostResult and OnWebPostFail both dismiss it.
                                StartWatingProgress();
                                postQueryBalance(WebAPIAsync.USERID, cPost);
                            } catch (Exception e) {
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Sends QueryBalance only when WebAPIAsync.isPermitted(ctx, 1) allows it. Parameters are the
     * method name, "UserID;" plus the id, and "UserToken;" plus the encrypted token; the reply
     * arrives in OnWebPostResult.
     */
    public void postQueryBalance(String userid, String usertoken) {

        if (WebAPIAsync.isPermitted(ctx, 1)) {
            String[] input_param = new String[3];
            input_param[0] = "QueryBalance";
            input_param[1] = "UserID" + ";" + userid;
            // The sequence number is inserted just before encryption so each request carries a new
            // value from WebAPIAsync.SEQ.
            usertoken = usertoken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
            try {
                usertoken = Crypto.Encrypt(usertoken, WebAPIAsync.ENCKEY);
                input_param[2] = "UserToken" + ";" + usertoken;
                postAsync = new WebAPIAsync(this);
                postAsync.PostMethod = input_param[0];
                postAsync.execute(input_param);
            } catch (Exception e) {
                e.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        }
    }

    //Pay Bill
    private void btnPayment_OnClick() {
        // Checks, in order, the number format, a non-blank amount, enough balance and the minimum
        // amount. It then builds the payment token and hands it to ConfirmPostAlert; each failed
        // check shows an alert and stops.
        if (isCorrectPhone()) {
            String aMount = txtAmount.getText().toString();
            if (aMount.isEmpty() || aMount.trim().equals(""))
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_amount), ctx.getResources().getString(R.string.act_warning));
            else {
                String mIns;
                // With no minimum from the query, the database minimum for the service is used,
                // defaulting to "10". Otherwise String.valueOf gives a form like "500.0".
                if (MINAMOUNT == 0) {
                    if (ServiceId.equals("025"))
                        mIns = new DBHelper(ctx).GetServiceMinmums("MinmumADSLCollectAmount", "10");
                    else
                        mIns = new DBHelper(ctx).GetServiceMinmums("MinmumLLCollectAmount", "10");
                } else
                    mIns = String.valueOf(MINAMOUNT);

                double mobileAmount = Double.parseDouble(aMount);
                double bal = Double.parseDouble(WebAPIAsync.USERBAL.replace(",", ""));
                // Balance "2,000" and amount 2500 give -500, which shows the low-balance alert,
                // unless isLocalPay finds an active-settings row, in which case both this check
                // and the minimum check are skipped.
                if ((bal - mobileAmount) < 0 && !isLocalPay(txtPhoneNo.getText().toString())) {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
                } else {
                    // Amount 300 against a minimum of "500.0" shows the collect alert with "500.0"
                    // in place of XXXX.
                    if (mobileAmount < Double.parseDouble(mIns) && !isLocalPay(txtPhoneNo.getText().toString())) {
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_collect_alert).replace("XXXX", mIns), ctx.getResources().getString(R.string.act_warning));
                    } else {
                        try {
                            final String smsText = ctx.getResources().getString(R.string.smstext_parser);
                            String cPost = WebAPIAsync.USERPWD + smsText + "*SEQUNCE*" + smsText;
                            // The payment token is password, "*SEQUNCE*", number, amount,
                            // ServiceId and device ESN; its fields are in a different order from
                            // the query token.
                            cPost += txtPhoneNo.getText().toString() + smsText + aMount + smsText + ServiceId + smsText + Crypto.getDeviceESN(ctx);
                            ConfirmPostAlert(cPost, TITLE);
                        } catch (Exception e) {
                            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the field when the first character is neither 0 nor 9, so typing "5" empties it.
     * These are the only leading digits isCorrectPhone accepts.
     */
    private void setLogo(String phoneNo) {
        if (phoneNo.length() >= 1)
            if (!phoneNo.substring(0, 1).equals("0") && !phoneNo.substring(0, 1).equals("9"))
                txtPhoneNo.setText("");
    }

    /**
     * Hides the keyboard, then accepts 7 characters starting with 9, or 8 characters starting with
     * 0 but not "00". For example, "01234567" passes and "00123456" fails. A failure shows the
     * wrong-number alert, so callers just stop.
     */
    private boolean isCorrectPhone() {
        WebAPIAsync.HideSoftKeyboard(this);
        String phoneNo = txtPhoneNo.getText().toString();
        if (!phoneNo.isEmpty() && !phoneNo.trim().equals("")) {
            if (phoneNo.substring(0, 1).equals("9") && phoneNo.length() == 7) {
                return true;
            } else if (phoneNo.substring(0, 1).equals("0") && !phoneNo.startsWith("00") && phoneNo.length() == 8 && !phoneNo.equals("00000000")) {
                return true;
            } else {
                // Reached for wrong lengths, such as a 7-character number starting with 0 or an
                // 8-character one starting with 9.
                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
                return false;
            }
        } else {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
            return false;
        }
    }

    public void postPaymentYTC(String userid, String usertoken) {
        // Unlike postQueryBalance, this shows its own progress dialog and has no isPermitted
        // check.
        if (!CheckPaySettings(txtPhoneNo.getText().toString(), txtAmount.getText().toString())) {
            StartWatingProgress();
            String[] input_param = new String[3];
            input_param[0] = "DoPaymentYTC";
            input_param[1] = "UserID" + ";" + userid;
            // The sequence placeholder is filled only now, so the number is taken after
            // confirmation rather than when the token was built.
            usertoken = usertoken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
            try {
                usertoken = Crypto.Encrypt(usertoken, WebAPIAsync.ENCKEY);
                input_param[2] = "UserToken" + ";" + usertoken;
                postAsync = new WebAPIAsync(this);
                postAsync.PostMethod = input_param[0];
                postAsync.execute(input_param);
            } catch (Exception e) {
                e.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        }
    }

    /**
     * Returns true when any active-settings row exists for ServiceId. The phone number argument
     * does not affect the result.
     */
    private boolean isLocalPay(String phoneNo) {
        DBHelper dbHelper = new DBHelper(ctx);
        Cursor cursor = dbHelper.getActiveSettings(ServiceId);
        boolean found = cursor != null && cursor.getCount() > 0 && cursor.moveToNext();
        if (cursor != null) cursor.close();
        return found;
    }

    /**
     * Requests the receipt for APP_ID through App.iService with its own listener, so the reply
     * does not reach OnWebPostResult. The token carries the sequence number directly instead of
     * the placeholder, and a second encrypted parameter carries the operation id.
     */
    private void DoPrint() {
        final String smsText = ctx.getResources().getString(R.string.smstext_parser);
        String cPost = WebAPIAsync.USERPWD + smsText + WebAPIAsync.SEQ() + smsText + "GetReciet" + smsText +
                Crypto.getDeviceESN(ctx);
        String appId = APP_ID;
        String[] input_param = new String[4];
        input_param[0] = App.iService;
        input_param[1] = "UserID" + ";" + WebAPIAsync.USERID;
        try {
            cPost = Crypto.Encrypt(cPost, WebAPIAsync.ENCKEY);
            input_param[2] = "UserToken" + ";" + cPost;
            cPost = Crypto.Encrypt(appId, WebAPIAsync.ENCKEY);
            input_param[3] = "OperationToken" + ";" + cPost;
            WebAPIAsync postAsync = new WebAPIAsync(new WebListener() {
                @Override
                public void OnWebPostSent(String xmlResult) {

                }

                @Override
                public void OnWebPostResult(String method, String webresponse) {
                    dismiss();
                    // A good reply starts with "OK#", and the rest is HTML. The substring calls
                    // expect a reply of at least three characters.
                    String rec = webresponse.substring(0, 3);
                    String content = webresponse.substring(3, webresponse.length());
                    if (rec.toUpperCase().equals("OK#")) {
                        // Without the WebView package installed, the raw HTML is passed to
                        // RepViewerActivity; with it, the HTML is saved to a file named "bond" and
                        // the saved result is passed instead.
                        if (!DataHelper.isAppInstalled(ctx, "com.google.android.webview")) {
                            RepViewerActivity.isAppInstalled = false;
                            RepViewerActivity.HTMLTEXT = content;
                        } else {
                            RepViewerActivity.isAppInstalled = true;
                            RepViewerActivity.HTMLTEXT = DataHelper.saveStringToHtmlFile(ctx, "bond", content);
                        }
                        RepViewerActivity.TITLE = ctx.getResources().getString(R.string.act_oper_print);
                        Intent mainIntent = new Intent(ctx, RepViewerActivity.class);
                        ctx.startActivity(mainIntent);
                    } else {
                        WebAPIAsync.showAlertDialog(ctx, webresponse, ctx.getResources().getString(R.string.act_fail));
                    }
                    // The query is started only after the receipt reply, success or not, so the
                    // details refresh after printing.
                    startQuery();
                }

                @Override
                public void OnWebPostFail() {
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                    startQuery();
                }
            });
            postAsync.PostMethod = input_param[0];
            postAsync.execute(input_param);
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * DoPrint opens no progress dialog of its own, so the null check lets its handler call this
     * safely before any dialog exists.
     */
    private void dismiss() {
        if (progress != null)
            progress.dismiss();
    }

    // No local payment restrictions apply; payment always proceeds
    private boolean CheckPaySettings(final String phone, String amount) {
        return false;
    }

    /**
     * Each offer row's tag holds all of that row's column values. Column 2 is copied into the
     * amount field, and a missing or malformed tag clears the amount instead.
     */
    private View.OnClickListener tablerowOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                offerData = (String[]) view.getTag();
                txtAmount.setText(offerData[2]);
            } catch (Exception ex) {
                txtAmount.setText("");
            }
        }
    };

    /**
     * Shared by the offer loader, which fills a new array per row, and by the row click listener,
     * which overwrites it with the clicked row's tag.
     */
    private String[] offerData;

    /**
     * Builds the offer SQL by replacing XXXX in R.string.sql_offer_adsl with the number stripped
     * of commas. The query runs on a worker thread, and the rows are built on the UI thread.
     */
    protected void loadLocalOffers(String phoneNo) {
        String sql = "";
        final DBHelper db = new DBHelper(ctx);
        // Created on the calling UI thread, so handleMessage runs there. It reads the cursor that
        // db.getLocalOffers left in the static DBHelper.DataOffers rather than receiving it in the
        // message.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A null cursor shows the missing-database toast; an empty cursor keeps the
                // current rows.
                Cursor cursor = DBHelper.DataOffers;
                if (cursor != null) {
                    try {
                        WebAPIAsync.HideSoftKeyboard((Activity) ctx);
                        if (cursor.getCount() > 0) {
                            tableLayout.removeAllViews();
                            while (cursor.moveToNext()) {
                                // Copies every column into a new array per row; blob columns are
                                // decoded with the platform default charset.
                                offerData = new String[cursor.getColumnCount()];
                                for (int i = 0; i < cursor.getColumnCount(); i++) {
                                    if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                                        byte[] bytes = cursor.getBlob(i);
                                        offerData[i] = new String(bytes);
                                    } else {
                                        offerData[i] = String.valueOf(cursor.getString(i));
                                    }
                                }
                                @SuppressLint("InflateParams")
                                View tableRow = View.inflate(ctx, R.layout.item_offer_adsl, null);
                                TextView lbl_offer_Name = (TextView) tableRow.findViewById(R.id.txt_offer_Name);
                                TextView lbl_offer_cost = (TextView) tableRow.findViewById(R.id.txt_offer_cost);
                                TextView lbl_offer_speed = (TextView) tableRow.findViewById(R.id.txt_offer_speed);
                                TextView lbl_offer_size = (TextView) tableRow.findViewById(R.id.txt_offer_size);
                                TextView lbl_offer_period = (TextView) tableRow.findViewById(R.id.txt_offer_period);
                                // The tag is the array for this row, so a click fills the amount
                                // from this row's column 2.
                                tableRow.setTag(offerData);
                                lbl_offer_Name.setText(cursor.getString(cursor.getColumnIndex("OfferName")));
                                lbl_offer_cost.setText(ctx.getResources().getString(R.string.act_offer_cost) + " " + cursor.getString(cursor.getColumnIndex("OfferCost")) + " " + ctx.getResources().getString(R.string.act_rial));
                                lbl_offer_speed.setText(ctx.getResources().getString(R.string.act_offer_speed) + " " + cursor.getString(cursor.getColumnIndex("OfferSpeed")));
                                lbl_offer_size.setText(ctx.getResources().getString(R.string.act_offer_size) + " " + cursor.getString(cursor.getColumnIndex("OfferSize")));
                                lbl_offer_period.setText(ctx.getResources().getString(R.string.act_offer_period) + " " + cursor.getString(cursor.getColumnIndex("OfferPeriod")));
                                WebAPIAsync.setAppFont(ctx, lbl_offer_Name, "a1.ttf", 18);
                                WebAPIAsync.setAppFont(ctx, lbl_offer_speed, "a1.ttf", 15);
                                WebAPIAsync.setAppFont(ctx, lbl_offer_size, "a1.ttf", 15);
                                WebAPIAsync.setAppFont(ctx, lbl_offer_period, "a1.ttf", 15);
                                tableRow.setVerticalScrollBarEnabled(true);
                                tableRow.setClickable(true);
                                tableRow.setOnClickListener(tablerowOnClickListener);
                                tableLayout.addView(tableRow);
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    // The cursor is closed even after an exception; the exception itself is shown
                    // as a toast.
                    cursor.close();
                    tableLayout.refreshDrawableState();
                } else {
                    Toast.makeText(ctx, ctx.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
                }
            }
        };
        sql = ctx.getResources().getString(R.string.sql_offer_adsl).replace("XXXX", phoneNo.replace(",", ""));
        final String Sql = sql;
        // getLocalOffers must finish before the message is sent, because the handler reads its
        // result from DBHelper.DataOffers.
        Thread t = new Thread() {
            public void run() {
                db.getLocalOffers(Sql);
                handler.sendEmptyMessage(0);
            }
        };
        t.start();
    }
}

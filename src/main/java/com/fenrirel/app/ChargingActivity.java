/*
 * Runs a recharge screen: the user types or picks a 9-digit number starting with 77, the app
 * queries that number over a web call, shows the returned details, then lists card buttons for the
 * number's prefix from the local database. Typing the ninth digit starts startQuery, which leads
 * to isCorrectPhone, postQueryBalance and then OnWebPostResult, which calls loadCards and the
 * handler that builds the card rows. Tapping a card runs SelectedCard, then DoCharge, then
 * ConfirmPostAlert, and on yes postRecharge, which has its own listener. The static ctx, the
 * single progress dialog field, MobileType and WebAPIAsync's static balance and user fields are
 * shared across these steps and their background threads.
 */
package com.fenrirel.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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

/**
 * Implements WebListener so the balance query can pass this activity as its own callback; the
 * recharge post supplies a separate anonymous listener instead.
 */
public class ChargingActivity extends BaseActivity implements WebListener {

    private TableLayout tableLayout;
    /**
     * Cards loaded by the handler for the current two-digit prefix; each one also rides on its
     * button as the tag.
     */
    private CardItem[] CARDS;
    private Button btnReset;
    private TextView txtTitle, txtSubcriberName, txtCategory, txtAmountText, txtAmount, txtData1, txtData2, txtData3, txtTitle1, txtTitle2, txtTitle3;
    private ImageButton loadButton, btnCopy;
    private EditText txtPhoneNo;
    private DBHelper DB;
    /**
     * Static so the listeners, worker threads and handler here can reach the activity; it is set
     * in onCreate and is also cast back to Activity to hide the keyboard.
     */
    public static Context ctx;
    /**
     * Set to "0" by reset and to res[2] of a successful query, then placed into both the query
     * body and the recharge operator token.
     */
    private String MobileType;
    /**
     * Shown in the toolbar, handed to SearchActivity, and stored as the first field of each saved
     * operation.
     */
    public static String TITLE;
    private WebAPIAsync postAsync;
    /**
     * Holds only the latest dialog: each StartWatingProgress call replaces it, and the web
     * callbacks dismiss whichever one is current.
     */
    private ProgressDialog progress;
    /**
     * Last tapped card; DoCharge returns at once while this is null.
     */
    private CardItem CARD;
    /**
     * Cleared in onStop; nothing in this class sets it to true.
     */
    public static boolean isActive;

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    /**
     * Created in the field initializer while the activity is constructed, so its messages run on
     * that thread; loadCards sends it an empty message from a worker so the view building below
     * happens here rather than on the worker.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {


            // The first two characters pick the card list; a null from GetPayList skips the whole
            // build and shows the missing-database toast instead.
            String p = txtPhoneNo.getText().toString();
            String prefix = p.substring(0, 2);
            CARDS = DB.GetPayList(prefix);
            if (CARDS != null) {
                try {
                    // The default card background is kept for any prefix that matches none of the
                    // cases below.
                    Drawable background = ctx.getResources().getDrawable(R.drawable.buttonstyle_card);
                    switch (prefix) {
                        case "77":
                            background = ctx.getResources().getDrawable(R.drawable.border_button_ymb);
                            break;
                        case "71":
                            background = ctx.getResources().getDrawable(R.drawable.border_button_sbf);
                            break;
                        case "73":
                            background = ctx.getResources().getDrawable(R.drawable.border_button_mtn);
                            break;
                        case "70":
                            background = ctx.getResources().getDrawable(R.drawable.border_button_ytl);
                            break;
                    }

                    WebAPIAsync.HideSoftKeyboard((Activity) ChargingActivity.ctx);

                    // Old rows are removed first, so a second successful query replaces the cards
                    // instead of adding a second set.
                    tableLayout.removeAllViews();
                    // each row holds up to four cards
                    for (int index = 0; index < CARDS.length; index++) {
                        // The loop advances four slots per pass (its own ++ plus the += 3 at the
                        // end), so 10 cards give rows starting at indexes 0, 4 and 8, and the last
                        // row fills only slots a and b.
                        TableRow tableRow = (TableRow) View.inflate(ChargingActivity.ctx, R.layout.item_charging, null);
                        Button bt = (Button) tableRow.findViewById(R.id.btn_card_a);
                        // newDrawable gives each button its own drawable from the shared constant
                        // state, so a press state on one button does not show on the others.
                        bt.setBackground(background.getConstantState().newDrawable());
                        bt.setText(CARDS[index].getCardName());
                        // The card goes into the tag so the shared click code can read it back
                        // from the view instead of capturing the loop index.
                        bt.setTag(CARDS[index]);
                        WebAPIAsync.setButtonFont(ctx, bt, "a1.ttf", 28);
                        bt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CardItem c = (CardItem) v.getTag();
                                SelectedCard(c);

                            }
                        });

                        // Slots b, c and d are filled only when a card exists at that offset;
                        // slots with no card keep whatever the row layout defines.
                        if (CARDS.length > index + 1) {
                            bt = (Button) tableRow.findViewById(R.id.btn_card_b);
                            bt.setBackground(background.getConstantState().newDrawable());
                            bt.setText(CARDS[index + 1].getCardName());
                            bt.setTag(CARDS[index + 1]);
                            WebAPIAsync.setButtonFont(ctx, bt, "a1.ttf", 28);
                            bt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CardItem c = (CardItem) v.getTag();
                                    SelectedCard(c);
                                }
                            });
                        }
                        if (CARDS.length > index + 2) {
                            bt = (Button) tableRow.findViewById(R.id.btn_card_c);
                            bt.setText(CARDS[index + 2].getCardName());
                            bt.setTag(CARDS[index + 2]);
                            bt.setBackground(background.getConstantState().newDrawable());
                            WebAPIAsync.setButtonFont(ctx, bt, "a1.ttf", 28);
                            bt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CardItem c = (CardItem) v.getTag();
                                    SelectedCard(c);
                                }
                            });
                        }
                        if (CARDS.length > index + 3) {
                            bt = (Button) tableRow.findViewById(R.id.btn_card_d);
                            bt.setText(CARDS[index + 3].getCardName());
                            bt.setTag(CARDS[index + 3]);
                            bt.setBackground(background.getConstantState().newDrawable());
                            WebAPIAsync.setButtonFont(ctx, bt, "a1.ttf", 28);
                            bt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CardItem c = (CardItem) v.getTag();
                                    SelectedCard(c);
                                }
                            });
                        }
                        tableLayout.addView(tableRow);
                        index += 3;
                    }


                } catch (Exception ex) {
                    // Any exception while building shows its message as a toast; rows already
                    // added before the failure stay in the table.
                    Toast.makeText(ctx, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
                tableLayout.refreshDrawableState();

            } else {
                Toast.makeText(ctx, ctx.getResources().getString(R.string.db_misseddb), Toast.LENGTH_LONG).show();
            }
        }

    };
    private TableRow.OnClickListener tablerowOnClickListener = new TableRow.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instant_charging);
        ctx = this;
        DB = new DBHelper(ctx);

        // finish() does not stop this method, so the rest of the setup below still runs when the
        // EXIT extra is true.
        boolean closeme = getIntent().getBooleanExtra("EXIT", false);
        if (closeme)
            finish();
        tableLayout = (TableLayout) findViewById(R.id.table_card);
        txtTitle = (TextView) toolbar.findViewById(R.id.title_text);
        txtSubcriberName = (TextView) findViewById(R.id.txt_subscriber_name);
        btnReset = (Button) findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnReset_OnClick();
            }
        });

        btnCopy = (ImageButton) findViewById(R.id.btn_copy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying is allowed only while the phone field is disabled, which happens after a
                // successful query; the button turns itself off when CopyText returns true.
                if (txtPhoneNo.isEnabled())
                    return;
                btnCopy.setEnabled(!WebAPIAsync.CopyText(ctx, txtPhoneNo));
            }
        });

        loadButton = (ImageButton) findViewById(R.id.btn_load_contacts);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loadContactActivity(txtTitle.getText().toString());
            }
        });

        txtPhoneNo = (EditText) findViewById(R.id.txt_phone_no);
        txtPhoneNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field calls setLogo with an empty string, which changes nothing, and
                // skips the length check.
                if (s == null || s.equals("") || s.length() == 0) {
                    setLogo("");
                    return;
                }

                // setLogo may rewrite this same field, which fires this watcher again with the
                // corrected text before the length test below matters.
                setLogo(s.toString());
                if (s.length() == 9) {
                    // The query starts only when the stored balance, with commas removed, parses
                    // to at least 1.0: for example "1,250.00" becomes 1250.0 and starts it, while
                    // "0.50" shows the low-balance alert.
                    boolean canload = Double.parseDouble(WebAPIAsync.USERBAL.replace(",", "")) >= 1.0;
                    if (canload)
                        startQuery();
                    else {
                        String msg = ctx.getResources().getString(R.string.act_wrong_balance);
                        WebAPIAsync.showAlertDialog(ctx, msg, ctx.getResources().getString(R.string.act_fail));
                    }


                }
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        txtTitle.setText(TITLE);
        ImageButton backbtn = (ImageButton) toolbar.findViewById(R.id.btn_back);

        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        SearchActivity.OnSelectedItem(new SelectItemListener() {
            @Override
            public void OnSelectedItem(ContactItem contact) {
                // The picked number loses spaces, dashes and parentheses first. For example "+967
                // 77-123-4567" becomes "+967771234567", and the rule below keeps its last nine
                // characters, "771234567".
                String phoneno = contact.getDefaultPhone();
                phoneno = phoneno.replace(" ", "");
                phoneno = phoneno.replace("-", "");
                phoneno = phoneno.replace("(", "");
                phoneno = phoneno.replace(")", "");

                // keep only the 9-digit local number
                if (phoneno.startsWith("00967") || phoneno.startsWith("967") || phoneno.startsWith("+967"))
                    phoneno = phoneno.substring(phoneno.length() - 9, phoneno.length());

                txtSubcriberName.setText(contact.getContactName());
                // Setting the text fires the phone watcher, so a picked number of exactly nine
                // characters starts the query on its own.
                txtPhoneNo.setText(phoneno);
            }

        });
        txtCategory = (TextView) findViewById(R.id.txt_cat);

        txtAmountText = (TextView) findViewById(R.id.lbl_amounttext);
        txtAmount = (TextView) findViewById(R.id.txt_amount);
        WebAPIAsync.setAppFont(ctx, txtCategory, "a1.ttf", 18);
        WebAPIAsync.setAppFont(ctx, txtAmountText, "generator_black.ttf", 17);
        txtAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.equals("") || s.length() == 0) {
                    txtAmountText.setText(ctx.getResources().getString(R.string.lyt_amount_dec));
                    return;
                }
                // A non-empty amount is parsed as a double and spelled out by SpelNumber.NumToStr
                // into the label; clearing the field restores the placeholder text.
                double am = Double.parseDouble(s.toString());
                String hs = SpelNumber.NumToStr(am);
                txtAmountText.setText(hs);

            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        txtData1 = (TextView) findViewById(R.id.lbl_data1);
        txtData2 = (TextView) findViewById(R.id.lbl_data2);
        txtData3 = (TextView) findViewById(R.id.lbl_data3);
        txtTitle1 = (TextView) findViewById(R.id.lbl_title1);
        txtTitle2 = (TextView) findViewById(R.id.lbl_title2);
        txtTitle3 = (TextView) findViewById(R.id.lbl_title3);
        // Starts in entry mode: the phone field and contacts button are on, and the card table and
        // copy button are off.
        setControlStatus(true, false);
        // The balance label always uses the form "title: (balance)"; the query and recharge
        // results rebuild it the same way.
        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");

    }

    /**
     * Shows a progress dialog, then on a background thread polls SearchActivity.ISDONE every 10
     * ms. Once it is true, the thread dismisses the dialog, sets SearchActivity's static title,
     * type and filter values, and opens it. If ISDONE never becomes true, the dialog stays on
     * screen and the search never opens.
     */
    private void loadContactActivity(final String title) {
        StartWatingProgress(ctx.getResources().getString(R.string.act_loadin_id));
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!SearchActivity.ISDONE)
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                progress.dismiss();
                SearchActivity.TYPE = 1;
                SearchActivity.TITLE = TITLE;
                // TYPE is written twice, so SearchActivity sees 2.
                SearchActivity.TYPE = 2;
                String ynm = "77%";
                // Four filter values are built around the "77%" pattern, for the bare number and
                // for the +967 and 00967 forms.
                SearchActivity.FILTERVALUES = new String[]{"", ynm, "+967" + ynm, "00967" + ynm};
                Intent intent = new Intent(ctx, SearchActivity.class);
                // FLAG_ACTIVITY_NEW_TASK goes with starting the activity through ctx from this
                // non-UI thread.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        }).start();
    }

    /**
     * The worker only posts message 0; all database reads and view work happen in the handler.
     */
    protected void loadCards() {

        Thread t = new Thread() {
            public void run() {

                handler.sendEmptyMessage(0);
            }
        };
        t.start();
    }

    /**
     * The amount is filled before DoCharge, so the amount watcher spells it out and DoCharge reads
     * it back into the operator token; the confirmation question appears as soon as a card is
     * tapped.
     */
    private void SelectedCard(CardItem c) {
        CARD = c;
        txtAmount.setText(c.getCardAmount());
        txtCategory.setText(c.getCardName() + " " + ctx.getResources().getString(R.string.act_with_amount) + " " + c.getCardAmount() + " " + ctx.getResources().getString(R.string.act_rial));
        DoCharge();
    }

    /**
     * The listener is registered with iDialog before the question is shown. A yes answer sets
     * WebAPIAsync.CONTEXT, locks both the entry and card controls, opens the sending dialog and,
     * only when flag is 1, posts the recharge. A no answer leaves the screen as it was.
     */
    private void ConfirmPostAlert(final String userUniqueToken, final String opratoruniqueToken, final int flag, final String confirm) {
        iDialog.OnSelect(new DialogListener() {
                             @Override
                             public void OnSelected(boolean YesOrNo) {
                                 if (YesOrNo) {
                                     WebAPIAsync.CONTEXT = ctx;
                                     setControlStatus(false, false);
                                     StartWatingProgress();

                                     if (flag == 1)
                                         postRecharge(WebAPIAsync.USERID, userUniqueToken, opratoruniqueToken);

                                 }
                             }


                         }
        );
        iDialog.showQuestionDialog(ctx, confirm + ctx.getResources().getString(R.string.act_qMark), ctx.getResources().getString(R.string.act_warning), ctx.getResources().getString(R.string.act_yes), ctx.getResources().getString(R.string.act_no));
    }

    private void StartWatingProgress(String msg) {
        // The dialog theme is read from a string resource and parsed as an int; an empty message
        // falls back to the sending text.
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        if (msg.equals(""))
            msg = ctx.getResources().getString(R.string.act_sending_id);
        progress.setTitle(msg);
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }

    private void StartWatingProgress() {
        progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * Returns the screen to entry mode. Clearing txtAmount fires its watcher, which sets the
     * placeholder text, and the next lines then blank that label. Clearing the phone field fires
     * its watcher with empty text, which does nothing.
     */
    private void btnReset_OnClick() {

        setControlStatus(true, false);
        txtPhoneNo.setText("");
        txtAmount.setText("");
        txtCategory.setText("");
        txtAmountText.setText("");
        txtData1.setText("");
        txtData2.setText("");
        txtData3.setText("");
        txtSubcriberName.setText("");

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txtPhoneNo, 0);
        txtPhoneNo.requestFocus();
        // MobileType goes back to "0" so a new query body does not carry the type from the
        // previous number.
        MobileType = "0";

        tableLayout.removeAllViews();

    }

    /**
     * isAble drives the phone field and contacts button, and showcard drives the card table and
     * copy button. The calls in this class are (true, false) for entry, (false, true) after a
     * successful query and (false, false) while a recharge is being sent.
     */
    private void setControlStatus(boolean isAble, boolean showcard) {

        txtPhoneNo.setEnabled(isAble);
        tableLayout.setEnabled(showcard);
        loadButton.setEnabled(isAble);
        btnCopy.setEnabled(showcard);

    }

    private void btnQuery_OnClick() {
        startQuery();
    }

    private void startQuery() {
        // This handler is created on the thread that calls startQuery, which is the text watcher's
        // thread, and the worker posts back to it. Validation, the dialog and the post therefore
        // run there.
        final Handler handler = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCorrectPhone()) {
                            try {
                                // When the service flag is off, the query ends silently with no
                                // dialog and no message.
                                if (!DB.GetServiceAvailability("YMCollectServiceAvailable", false))
                                    return;
                                String sp = ctx.getResources().getString(R.string.smstext_parser);
                                // The body joins fixed fields with the parser separator: password,
                                // the *SEQUNCE* placeholder, phone, two constants, the device ESN,
                                // MobileType and a final constant. The placeholder is replaced
                                // just before encryption.
                                String smsbody = WebAPIAsync.USERPWD + sp + "*SEQUNCE*" + sp + txtPhoneNo.getText().toString() + sp + "005" + sp + "0" + sp + Crypto.getDeviceESN(ctx) + sp + MobileType + sp + "0";
                                String msg = ctx.getResources().getString(R.string.act_sending_id);
                                StartWatingProgress(msg);
                                postQueryBalance(WebAPIAsync.USERID, smsbody);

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
     * Keeps the field on a 77 prefix. Typing "78" resets it to "7" with the cursor after it,
     * typing "5" clears it, and any text starting with "77" is left alone. Each setText here
     * refires the watcher, and the single "7" then passes the one-character check.
     */
    private void setLogo(String s) {
        if (s.length() >= 2) {

            if (!s.substring(0, 2).equals("77")) {
                if (txtPhoneNo.getText().toString().startsWith("7")) {
                    txtPhoneNo.setText(s.substring(0, 1));
                    txtPhoneNo.setSelection(1);
                } else
                    txtPhoneNo.setText("");
            }
        } else if (s.length() >= 1) {

            if (!s.substring(0, 1).equals("7")) {
                txtPhoneNo.setText("");
            }
        }
    }

    /**
     * Hides the keyboard and accepts only exactly nine characters starting with "77", except
     * "777777777". Empty, shorter or longer input, or any other prefix, shows the wrong-phone
     * alert and returns false.
     */
    private boolean isCorrectPhone() {

        WebAPIAsync.HideSoftKeyboard((Activity) ctx);
        String PHONE = txtPhoneNo.getText().toString();

        if (PHONE.isEmpty() || PHONE.trim().equals("")) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
            return false;
        }

        if (PHONE.length() < 9) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
            return false;
        }

        if (PHONE.substring(0, 2).equals("77") && PHONE.length() == 9 && !PHONE.equals("777777777"))
            return true;

        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
        return false;
    }

    /**
     * Sends four parameters: the service name from App.iService, which is also used as PostMethod,
     * the user id, and the user and operator tokens. Both tokens are encrypted with
     * WebAPIAsync.ENCKEY, and in the user token *SEQUNCE* is first replaced by the value of
     * WebAPIAsync.SEQ(). Results go to the anonymous listener below, not to this activity's
     * callbacks.
     */
    public void postRecharge(String UserName, String userUniqueToken, String opratoruniqueToken) {


        String[] params = new String[4];
        params[0] = App.iService;
        params[1] = "UserID;" + UserName;

        String userUniqueTokenUN = userUniqueToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        try {
            userUniqueToken = Crypto.Encrypt(userUniqueTokenUN, WebAPIAsync.ENCKEY);
            opratoruniqueToken = Crypto.Encrypt(opratoruniqueToken, WebAPIAsync.ENCKEY);
            params[2] = "UserToken;" + userUniqueToken;
            params[3] = "OperationToken;" + opratoruniqueToken;


            postAsync = new WebAPIAsync(new WebListener() {
                @Override
                public void OnWebPostFail() {
                    if (progress != null)
                        progress.dismiss();
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                }

                @Override
                public void OnWebPostResult(String method, String result) {
                    if (progress != null)
                        progress.dismiss();

                    String[] res = result.split(ctx.getResources().getString(R.string.smstext_parser));
                    // For OK or HOLD, res[1] becomes the new balance and the operation is saved
                    // with status "1" for OK and "2" for HOLD. The controls stay locked from
                    // ConfirmPostAlert until the user resets.
                    if (res[0].toUpperCase().equals("OK") || res[0].toUpperCase().equals("HOLD")) {
                        WebAPIAsync.USERBAL = res[1];
                        new DBHelper(ctx).InsertOper(new String[]{TITLE, txtAmount.getText().toString(), txtPhoneNo.getText().toString(), res[0].equalsIgnoreCase("OK") ? "1" : "2"});
                        txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc), ctx.getResources().getString(R.string.act_succes));

                    } else {
                        // The server's code and text are shown only when the third field contains
                        // ECONNRESET, and that same case also calls WebAPIAsync.DESEQ. Every other
                        // failure shows the generic message.
                        if (res.length >= 3) {
                            if (!res[2].toUpperCase().contains("ECONNRESET")) {
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));
                            } else
                                WebAPIAsync.showAlertDialog(ctx, "(" + res[1] + "): " + res[2], ctx.getResources().getString(R.string.act_fail));
                        } else {
                            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));

                        }
                        if (res.length >= 3 && res[2].toUpperCase().contains("ECONNRESET"))
                            WebAPIAsync.DESEQ();

                        // Any non-OK, non-HOLD answer returns the screen to entry mode so the
                        // number can be changed.
                        setControlStatus(true, false);
                    }
                }

                @Override
                public void OnWebPostSent(String result) {

                }
            });
            postAsync.PostMethod = params[0];
            postAsync.execute(params);
        } catch (Exception ex) {
            ex.printStackTrace();
            // An encryption or setup exception shows its message as a warning; no request is sent
            // in that case.
            WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));

        }

    }


    /**
     * The user token carries the password, the *SEQUNCE* placeholder, the "AddSFOffer" operation
     * name and the device ESN. The operator token carries the phone, MobileType and the amount,
     * all joined by the parser separator. Flag 1 makes the confirmation post a recharge.
     */
    private void DoCharge() {
        if (CARD == null)
            return;

        try {
            String sp = ctx.getResources().getString(R.string.smstext_parser);
            String userUniqueToken = WebAPIAsync.USERPWD + sp + "*SEQUNCE*" + sp + "AddSFOffer" + sp + Crypto.getDeviceESN(ctx);
            String opratoruniqueToken = txtPhoneNo.getText().toString() + sp + MobileType + sp + txtAmount.getText();
            final String Confirm = ctx.getResources().getString(R.string.act_addoffer_alert);
            ConfirmPostAlert(userUniqueToken, opratoruniqueToken, 1, Confirm);


        } catch (Exception e) {
            WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
            e.printStackTrace();
        }


    }

    public void postQueryBalance(String UserName, String smsbody) {

        // When isPermitted is false for code 1, the dialog opened by startQuery is dismissed and
        // nothing is sent.
        if (!WebAPIAsync.isPermitted(ChargingActivity.ctx, 1)) {
            if (progress != null)
                progress.dismiss();
            return;
        }
        String[] params = new String[3];
        params[0] = "QueryBalance";
        params[1] = "UserID;" + UserName;
        String pd = smsbody.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
        try {
            pd = Crypto.Encrypt(pd, WebAPIAsync.ENCKEY);
            params[2] = "UserToken;" + pd;
            // This activity is the listener here, so the answer arrives in OnWebPostResult or
            // OnWebPostFail below.
            this.postAsync = new WebAPIAsync(this);
            postAsync.PostMethod = params[0];
            postAsync.execute(params);
        } catch (Exception ex) {
            ex.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, ex.getMessage(), ctx.getResources().getString(R.string.act_warning));

        }

    }

    @Override
    public void OnWebPostFail() {
        // A failed query dismisses the dialog and alerts, but leaves the controls as they were, so
        // the user can edit the number and retry.
        progress.dismiss();
        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
    }

    /**
     * The answer is split on the parser separator, and the method name is compared in upper case,
     * so "queryBalanceResponse" matches QBR. For example, "OK", "X", "2" in a query response shows
     * X, labels the number prepaid, hides the second row, then switches to card mode and loads the
     * cards.
     */
    @Override
    public void OnWebPostResult(String method, String result) {

        progress.dismiss();
        String sp = ctx.getResources().getString(R.string.smstext_parser);
        String POSTPaid = ctx.getResources().getString(R.string.act_serv_pstpid);
        String PREPaid = ctx.getResources().getString(R.string.act_serv_prepid);
        String[] res = result.split(sp);
        String QBR = "QueryBalanceResponse".toUpperCase();
        String DPR = "DoPaymentResponse".toUpperCase();

        if (res[0].toUpperCase().equals("OK") || res[0].toUpperCase().equals("HOLD")) {
            if (method.toUpperCase().equals(QBR)) {
                // An OK query answer must have at least three fields; res[2] becomes MobileType,
                // which later goes into the recharge token.
                MobileType = res[2];
                txtData1.setText(res[1]);
                txtData3.setText((MobileType.equals("1") ? POSTPaid : PREPaid));
                txtTitle2.setVisibility(View.INVISIBLE);
                txtData2.setVisibility(View.INVISIBLE);
                txtTitle1.setText(ctx.getResources().getString(R.string.lyt_query_title1));
                if (MobileType.equals("1")) {
                    try {

                        txtData3.setText(POSTPaid);
                        // With MobileType "1", a fourth field, when present, is shown in the
                        // second row; otherwise that row stays hidden.
                        if (res.length >= 4) {
                            txtTitle2.setVisibility(View.VISIBLE);
                            txtData2.setVisibility(View.VISIBLE);
                            txtData2.setText(res[3]);
                        }

                    } catch (Exception ex) {

                    }
                } else {
                    if (res[2].equals("1"))
                        txtData3.setText(POSTPaid);
                    else if (res[2].equals("2"))
                        txtData3.setText(PREPaid);
                    else
                        txtData3.setText(ctx.getResources().getString(R.string.act_unavailable_label));
                }

                // A successful query locks the phone field and enables the card table and copy
                // button.
                setControlStatus(false, true);
                txtAmount.requestFocus();
                txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");

                int offercounter = res.length;
                this.loadCards();

            } else if (method.toUpperCase().equals(DPR)) {
                // A payment response carries the new balance in res[1], which updates the shared
                // balance and the label.
                WebAPIAsync.USERBAL = res[1];
                txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                String Msg = ctx.getResources().getString(R.string.success_proc) + "\n" + ctx.getResources().getString(R.string.act_balace) + " " + WebAPIAsync.USERBAL + " " + ctx.getResources().getString(R.string.act_rial);
                WebAPIAsync.showAlertDialog(ctx, Msg, ctx.getResources().getString(R.string.act_succes));
            }


        } else {
            // Errors with three or more fields show "(code): text" from res[1] and res[2]; shorter
            // ones show the raw result, and both return to entry mode.
            if (res.length >= 3) {

                String Msg = "(" + res[1] + "): " + res[2];
                WebAPIAsync.showAlertDialog(ctx, Msg, ctx.getResources().getString(R.string.act_fail));

            } else {

                WebAPIAsync.showAlertDialog(ctx, result, ctx.getResources().getString(R.string.act_fail));

            }
            setControlStatus(true, false);
        }
    }

    /**
     * Sent notifications are ignored; only the result and fail callbacks change the screen.
     */
    @Override
    public void OnWebPostSent(String result) {

    }

}

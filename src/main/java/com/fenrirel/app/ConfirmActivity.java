/*
 * Shows a payment confirmation screen whose amount starts from static amounts and flags that a
 * caller sets before launching it, and reports the user's choice to a static ConfirmListener.
 * onCreate seeds the amount from REMAINAMOUNT, OFFERAMOUNT and a loan amount read through
 * DBHelper. Every change to the amount text is parsed into OperationAmount and rebuilds
 * OPERATIONDETAILS for the info label. The two check boxes recompute the amount and write it into
 * the field, which fires that same text watcher. Confirm, cancel and back all go through Finish,
 * which closes the screen and then posts the result to the listener.
 */
package com.fenrirel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valvino.lib.SpelNumber;
import com.valvino.lib.WebAPIAsync;

public class ConfirmActivity extends AppCompatActivity {
    /**
     * The caller fills these static flags and amounts before starting the screen, and onCreate
     * reads them; the enabled flags decide which check box can be toggled, and the checked flags
     * give each box its starting state.
     */
    public static boolean isOfferEnabled = false;
    public static boolean isLoanEnabled = false;
    public static boolean isOfferChecked = false;
    public static boolean isLoanChecked = false;
    /**
     * The text watcher rebuilds this text on every amount change, and onCreate then replaces its
     * "SSS" and "sss" placeholders with timeOutSecond.
     */
    public static String OPERATIONDETAILS;
    public static String OPERATIONTOKEN;
    public static double OFFERAMOUNT = 0;
    public static double LOANAMOUNT = 0;
    public static double REMAINAMOUNT = 0;
    /**
     * True between onStart or onResume and onStop.
     */
    public static boolean isActive = false;
    /**
     * Finish's posted callback reads this field; it is set only through the static
     * ConfirmSelected, and that must happen before the user leaves this screen.
     */
    private static ConfirmListener cListener;
    private TextView txtInfo;
    private EditText txtPayAmount;
    private CheckBox chkPayOffer;
    private CheckBox chkPayLoan;
    /**
     * Amount currently shown in the field; the check box handlers and the text watcher both
     * overwrite it, and Finish passes it to the listener as a string.
     */
    private double OperationAmount;
    private TextView txtTitle;
    Context ctx;
    /**
     * PrepaidLoanAmount (default 122), read at the start of onCreate.
     */
    private double loanAmt = 122;

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;

        // While the balance is null, every resume calls LogInMonitor.Action with this context.
        if (WebAPIAsync.USERBAL == null)
            LogInMonitor.Action(ctx);

        Intent intent = getIntent();
        // A launch intent with EXIT set to true closes the screen at once.
        if (intent.getBooleanExtra("EXIT", false)) {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);

        ctx = this;

        Intent intent = getIntent();
        if (intent.getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        // The remaining amount is only the starting value; the flag blocks further down replace it
        // before the user sees it.
        OperationAmount = REMAINAMOUNT;
        // The stored value is parsed as a double, with "122" as the fallback; a stored value that
        // is not numeric makes parseDouble throw.
        loanAmt = Double.parseDouble(new DBHelper(ctx).GetServiceMinmums("PrepaidLoanAmount", "122"));

        chkPayOffer = (CheckBox) findViewById(R.id.chk_pay_offer);
        chkPayLoan = (CheckBox) findViewById(R.id.chk_pay_loan);

        txtInfo = (TextView) findViewById(R.id.lbl_operationinfo);
        txtTitle = (TextView) findViewById(R.id.lbl_title);

        txtPayAmount = (EditText) findViewById(R.id.txt_payamount);
        txtPayAmount.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The boxes take their starting state before any amount is computed, because the offer
        // block below reads chkPayLoan.isChecked().
        chkPayLoan.setChecked(isLoanChecked);
        chkPayOffer.setChecked(isOfferChecked);

        txtPayAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text sets the amount to 0; any other text is parsed as a double.
                if (s != null && !s.equals("") && s.length() != 0) {
                    try {
                        OperationAmount = Double.parseDouble(s.toString());
                    } catch (NumberFormatException e) {
                        // partial input such as "." is not a number yet
                        OperationAmount = 0;
                    }
                } else
                    OperationAmount = 0;

                // The info text has three lines: the act_payment_amt string with the amount in
                // place of "****", then SpelNumber.NumToStr of the amount, then the
                // act_ask_containu string. For example, an amount of 250 puts "250.0" into the
                // first line.
                OPERATIONDETAILS = ctx.getResources().getString(R.string.act_payment_amt).replace("****", String.valueOf(OperationAmount).toString())
                        + "\n"
                        + SpelNumber.NumToStr(Double.parseDouble(String.valueOf(OperationAmount).toString()))
                        + "\n" +
                        ctx.getResources().getString(R.string.act_ask_containu);

                txtInfo.setText(OPERATIONDETAILS);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // setText fires onTextChanged, so OperationAmount and OPERATIONDETAILS are refreshed from
        // the field's own text, as happens after every setText below.
        txtPayAmount.setText(String.valueOf(OperationAmount));
        // Selecting all the text lets the first keystroke replace the prefilled amount.
        txtPayAmount.selectAll();

        chkPayLoan.setEnabled(isLoanEnabled);
        chkPayOffer.setEnabled(isOfferEnabled);

        chkPayLoan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();

                // Checking this box sets the offer amount (if the offer box is checked) plus
                // loanAmt, and unchecking it sets the offer amount (if checked) plus REMAINAMOUNT.
                // For example, with OFFERAMOUNT 50, loanAmt 122, REMAINAMOUNT 200 and the offer
                // box checked, the result is 172 when checked and 250 when unchecked.
                if (checked)
                    OperationAmount = (chkPayOffer.isChecked() ? OFFERAMOUNT : 0) + loanAmt;
                else
                    OperationAmount = (chkPayOffer.isChecked() ? OFFERAMOUNT : 0) + REMAINAMOUNT;

                txtPayAmount.setText(String.valueOf(OperationAmount));
            }
        });

        chkPayOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();

                // Checking this box sets OFFERAMOUNT plus loanAmt if the loan box is checked, and
                // unchecking it sets loanAmt (if the loan box is checked) plus REMAINAMOUNT. With
                // the numbers above and the loan box unchecked, the result is 50 when checked and
                // 200 when unchecked.
                if (checked)
                    OperationAmount = OFFERAMOUNT + (chkPayLoan.isChecked() ? loanAmt : 0);
                else
                    OperationAmount = (chkPayLoan.isChecked() ? loanAmt : 0) + REMAINAMOUNT;

                txtPayAmount.setText(String.valueOf(OperationAmount));
            }
        });

        // The starting amount follows the loan handler's rule, driven by the static flags.
        if (isLoanChecked) {
            OperationAmount = (isOfferChecked ? OFFERAMOUNT : 0) + loanAmt;
            txtPayAmount.setText(String.valueOf(OperationAmount));
        } else {
            OperationAmount = (isOfferChecked ? OFFERAMOUNT : 0) + REMAINAMOUNT;
            txtPayAmount.setText(String.valueOf(OperationAmount));
        }

        // This block always runs after the one above and overwrites its result, so the starting
        // value follows the offer rule; chkPayLoan already holds isLoanChecked here. For example,
        // with both flags true the result is 50 + 122 = 172.
        if (isOfferChecked) {
            OperationAmount = OFFERAMOUNT + (chkPayLoan.isChecked() ? loanAmt : 0);
            txtPayAmount.setText(String.valueOf(OperationAmount));
        } else {
            OperationAmount = (chkPayLoan.isChecked() ? loanAmt : 0) + REMAINAMOUNT;
            txtPayAmount.setText(String.valueOf(OperationAmount));
        }

        // The field stays editable only while at least one enabled box is unchecked; an enabled,
        // unchecked offer box keeps it editable whatever the loan box shows.
        txtPayAmount.setEnabled((isOfferEnabled & !isOfferChecked) | (isLoanEnabled & !isLoanChecked));

        // Shows WebAPIAsync.USERBAL in parentheses, or "null" when it is not set, because string
        // concatenation prints null references that way.
        txtTitle.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");

        // At this point OPERATIONDETAILS is the text the watcher has just built; both "SSS" and
        // "sss" become timeOutSecond.
        String modOperDetails = OPERATIONDETAILS.replace("SSS", String.valueOf(timeOutSecond)).replace("sss", String.valueOf(timeOutSecond));
        txtInfo.setText(modOperDetails);

        Button btnConfirm = (Button) findViewById(R.id.btn_confirm);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The payment flag sent to the listener is true only for a positive amount, so
                // confirming 0 reports no payment.
                Finish(true, OperationAmount > 0);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Finish(false, false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like cancel.
        Finish(false, false);
    }

    /**
     * Closes the screen first and delivers the result 10 ms later through a Handler, passing
     * OperationAmount as text, isPay and OFFERAMOUNT. The callback runs outside the try block, so
     * cListener must be set by then.
     */
    private void Finish(final boolean isConfirm, final boolean isPay) {
        try {
            finish();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    cListener.ConfirmSelected(isConfirm, String.valueOf(OperationAmount), isPay, OFFERAMOUNT);
                }
            }, 10);
        } catch (Exception e) {
        }
    }

    /**
     * The listener is stored statically, so it serves every later launch of this screen until it
     * is replaced.
     */
    public static void ConfirmSelected(ConfirmListener listener) {
        cListener = listener;
    }

    /**
     * Number of seconds put into the info text in place of "SSS" and "sss"; it is assigned when
     * the instance is constructed, before onCreate reads it.
     */
    int timeOutSecond = 5;

    /**
     * Asks for confirmation in a dialog that back cannot dismiss; yes cancels through
     * Finish(false, false), and no only closes the dialog.
     */
    private void cancelAlert() {

        // The dialog theme id is read from a string resource and parsed as an int.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));

        builder.setTitle(ctx.getResources().getString(R.string.Warning));
        builder.setMessage(ctx.getResources().getString(R.string.act_confirm_cancel_msg));
        builder.setPositiveButton(ctx.getResources().getString(R.string.act_yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Finish(false, false);
            }
        });
        builder.setNegativeButton(ctx.getResources().getString(R.string.act_no), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.create();
        builder.setCancelable(false);
        builder.show();
    }
}

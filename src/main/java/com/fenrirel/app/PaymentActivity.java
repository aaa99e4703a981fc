/*
 * Screen where the user enters a payment amount and sees it spelled out with a cost breakdown
 * before confirming. As the amount or checkbox changes, calcAmount picks a transaction type from
 * PhoneNo and the pay-default box, then asks CostMan for cost and amount. It shows their
 * difference as an extra or deducted sum. Confirm, Cancel and Back all close the screen and, after
 * a short delay, report to the PayListener stored by the static DoPayment. That listener and
 * PhoneNo must be set before use, and an EXIT extra in the launching intent closes the screen at
 * once.
 */
package com.fenrirel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valvino.lib.SpelNumber;
import com.valvino.lib.WebAPIAsync;

public class PaymentActivity extends AppCompatActivity {
  Context ctx;
  /**
   * Static so DoPayment can register it before the activity exists; Finish calls it after the
   * screen has closed.
   */
  private static PayListener tListener;
  private EditText txtAmount;
  public static String PhoneNo;
  TextView txtAmountText;
  /**
   * Set by calcAmount: "54" for a number starting 77 with pay-default checked, "5" for 77 without
   * it, "0" for any other number.
   */
  String TransId="0";
  private CheckBox chkPayDefault;
  /**
   * True between onStart and onStop.
   */
  public static boolean isActive = false;
  @Override
  protected void onResume() {
    super.onResume();
    Intent intent = getIntent();
    // Checked on every resume as well as in onCreate, so the screen closes whenever its intent
    // carries EXIT.
    boolean FinishAll = intent.getBooleanExtra("EXIT", false);
    if (FinishAll)
      finish();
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
    setContentView(R.layout.activity_payment);
    ctx=this;
    WebAPIAsync.loadLocale(ctx);
    Intent intent = getIntent();
    boolean FinishAll = intent.getBooleanExtra("EXIT", false);
    if (FinishAll) {   
    finish();
    return;
    }
    
    txtAmount=(EditText)findViewById(R.id.txt_amount);
    txtAmountText=(TextView)findViewById(R.id.lbl_amounttext);
    final Button btnOk=(Button)findViewById(R.id.btn_dotransfer);
    btnOk.setOnClickListener(new View.OnClickListener() {
    
    @Override
      public void onClick(View v) {
        // Disabled at once so a second tap cannot report the payment twice.
        btnOk.setEnabled(false);
        Finish(true, txtAmount.getText().toString());
      }
    });
    chkPayDefault = (CheckBox) findViewById(R.id.chk_pay_default);
    chkPayDefault.setOnClickListener(new View.OnClickListener() {  
      @Override
      public void onClick(View v) {
        // The breakdown is recomputed only when an amount has been typed; calcAmount sets TransId
        // again from the same inputs.
        if(chkPayDefault.isChecked() && PhoneNo.startsWith("77"))
          TransId = "54";
        else if(PhoneNo.startsWith("77"))
          TransId = "5";
          if(txtAmount.getText()!= null && !txtAmount.getText().toString().trim().equals("")){
          calcAmount(txtAmount.getText().toString());
        }
      }
    });
    Button btnCancel=(Button)findViewById(R.id.btn_docancel);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Finish(false, "0");
      }
    });
    txtAmount.addTextChangedListener(new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change shows the amount spelled out and recalculates; text that is not a number,
        // such as 12.3.4, clears the spelled form and leaves the breakdown as it was, while empty
        // text resets it to placeholders.
        if (s!=null && !s.equals("") && s.length() != 0) {
          try {
            txtAmountText.setText(SpelNumber.NumToStr(Double.parseDouble(s.toString())));
            calcAmount(s.toString());
          } catch (NumberFormatException e) {
            txtAmountText.setText("");
          }
        } else {
        txtAmountText.setText("");
        calcAmount("");
        }
      }
      public void afterTextChanged(Editable s) {
      } 
      public void beforeTextChanged(CharSequence s, int start,
      int count, int after) {
      } 
    });
    
  }
  /**
   * An empty or "0" amount shows dotted placeholders; otherwise the cost comes back in entry 0 and
   * the amount in entry 1 of CostMan.GetCost's result.
   */
  private void calcAmount(String amount) {
    double costValue=0, amountValue=0;
        TextView txtInputAmtVal=(TextView)findViewById(R.id.txt_input_amt_val);
        TextView txtExtraAmt=(TextView)findViewById(R.id.txt_extra_amt);
        TextView txtExtraAmtVal=(TextView)findViewById(R.id.txt_extra_amt_val);
        TextView txtCostVal=(TextView)findViewById(R.id.txt_cost_val);
        if(amount.equals("0")||amount.equals("")){
          txtInputAmtVal.setText("............");
          txtCostVal.setText("............");
          txtExtraAmt.setText(ctx.getResources().getString(R.string.act_extra_key));
          txtExtraAmtVal.setText("............");
        } else {
          if(PhoneNo.startsWith("77")){
            if(chkPayDefault.isChecked())
              TransId = "54";
            else
              TransId = "5";
          }else
            TransId = "0";
          String[] costArr= CostMan.GetCost(ctx, amount, TransId);
          // A null result leaves the breakdown fields showing their previous values.
          if(costArr != null){   
            costValue = Double.parseDouble(costArr[0]);
            amountValue = Double.parseDouble(costArr[1]);      
            // When cost and amount differ, the gap goes under the extra label if cost is higher
            // and the other label if lower; cost 105 and amount 100 show 5.0 as extra.
            if(costValue != amountValue){
              txtInputAmtVal.setText(costArr[1]);
              txtCostVal.setText(costArr[0]);
            if(costValue>amountValue)
              txtExtraAmt.setText(ctx.getResources().getString(R.string.act_extra_key));
              else
                txtExtraAmt.setText(ctx.getResources().getString(R.string.act_dxtra_key));
             // Math.abs keeps the shown difference positive either way, and String.valueOf of a
             // double always has a decimal part, so 5 appears as 5.0.
             txtExtraAmtVal.setText((String.valueOf(Math.abs(costValue-amountValue))));
          } else {
            txtInputAmtVal.setText(amount);
            txtCostVal.setText(amount);
            txtExtraAmt.setText(ctx.getResources().getString(R.string.act_extra_key));
            txtExtraAmtVal.setText("0");
          }
        }        
      }    
  }
  @Override
  public void onBackPressed() {
    // Back reports not confirmed with an empty amount, while Cancel passes "0".
    Finish(false, "");
  }
  
  /**
   * Closes the screen first, then posts the callback 10 ms later through a Handler on the current
   * thread's looper. The checkbox state is read when the callback runs. An exception from finish
   * or posting is swallowed, but the listener call runs later, outside this try.
   */
  private void Finish(final boolean IsOk, final String amt) {
    try {
    finish();
     new Handler().postDelayed(new Runnable() {  
    @Override
      public void run() {
        tListener.DoPayment(IsOk, amt, chkPayDefault.isChecked());
      }
    }, 10);
    } catch (Exception e) {   
    }
  }
  public static void DoPayment(PayListener mListener) {
    tListener = mListener;
  }
}

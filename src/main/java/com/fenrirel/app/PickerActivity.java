/*
 * Filter screen for a transaction query, where the user picks a from and to date, a service
 * number, a direction and an optional transaction type and status. The direction is deposit,
 * deduction or all, and the type and status come from spinners filled through DBHelper. Set Date
 * checks that the start is not after the end, then passes everything to the Pickeristener
 * registered through the static DateSelected and closes. Cancel calls DidCancel instead. Spinner
 * choices live in each spinner's tag and the direction in TrType until Finish reads them.
 */
package com.fenrirel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import com.valvino.lib.WebAPIAsync;

import java.util.ArrayList;
import java.util.List;

public class PickerActivity extends AppCompatActivity{
  private Context ctx;
  private DatePicker datePicker;
  private DatePicker toDatePicker;
  private EditText txtServNo;
  private int timeOutSecond =5;
  private RadioButton rdoDeposit;
  private RadioButton rdoDeduction;
  private RadioButton rdoAll;
  private EditSpinner spnTransOid;
  private EditSpinner spnTransStatus;
  private int selectedIndex=0;
  private static Pickeristener PickListener;
  public static boolean isActive = false;
  /**
   * "1" for deposit, "2" for deduction, empty for all; stays empty until a radio button is
   * clicked.
   */
  private String TrType="";
  
  @Override
  protected void onResume() {
    super.onResume();
    // With no balance loaded, LogInMonitor.Action is called with this context; the EXIT check
    // below runs either way.
    if(WebAPIAsync.USERBAL==null)
      LogInMonitor.Action(ctx);
      Intent intent = getIntent();
      boolean FinishAll = intent.getBooleanExtra("EXIT", false);
      if (FinishAll) {   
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
    setContentView(R.layout.activity_picker);
    ctx=this;
    WebAPIAsync.loadLocale(ctx);
    Intent intent = getIntent();
    boolean FinishAll = intent.getBooleanExtra("EXIT", false);
    if (FinishAll) {   
    finish();
    return;
    }
    
    datePicker=(DatePicker)findViewById(R.id.picker_date);
    toDatePicker=(DatePicker) findViewById(R.id.picker_to_date);
    txtServNo=(EditText)findViewById(R.id.txt_servno);
    rdoDeposit=(RadioButton)findViewById(R.id.rdo_deposit);
    rdoDeduction=(RadioButton)findViewById(R.id.rdo_deduction);
   rdoAll=(RadioButton)findViewById(R.id.rdo_all);
   rdoDeposit.setOnClickListener(new View.OnClickListener(){
    public void onClick(View v) {
       TrType="1";
    }
    
   });
   rdoDeduction.setOnClickListener(new View.OnClickListener(){
    public void onClick(View v) {
        TrType="2";
    }
    
   });
   rdoAll.setOnClickListener(new View.OnClickListener(){
    public void onClick(View v) {
        TrType="";
    }
    
   });
   
    
    Button btnSetDate=(Button)findViewById(R.id.btn_setdate);
    btnSetDate.setOnClickListener(new View.OnClickListener() {
    
    @Override
      public void onClick(View v) {
    
        Finish(true, getCurrentDate(), getToCurrentDate());
      }
    });
    Button btnCancel=(Button)findViewById(R.id.btn_cancel);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PickListener.DidCancel();
        finish();
      }
    });
    spnTransOid = (EditSpinner)findViewById(R.id.spnr_transaction);
    spnTransStatus = (EditSpinner)findViewById(R.id.spnr_trans_status);
    InitSpnner();
  }
  public String getCurrentDate(){
    // Builds yyyy-MM-dd, adding 1 to the picker's zero-based month and padding month and day to
    // two digits, so month index 2 and day 5 give "-03-05"; the result then passes through
    // DBHelper.translateNum.
    String year=datePicker.getYear()+"-";
    String month = String.format("%02d",datePicker.getMonth()+1)+"-";
    String day = String.format("%02d", datePicker.getDayOfMonth());
    String D = year+month+day;
    DBHelper db = new DBHelper(ctx);
    D = db.translateNum(D);
    return D;
  }
  
  public String getToCurrentDate(){
    // Same format as getCurrentDate, read from the end-date picker.
    String year=toDatePicker.getYear()+"-";
    String month = String.format("%02d",toDatePicker.getMonth()+1)+"-";
    String day = String.format("%02d", toDatePicker.getDayOfMonth());
    String D = year+month+day;
    DBHelper db = new DBHelper(ctx);
    D = db.translateNum(D);
    return D;
  }
  @Override
  public void onBackPressed() {
    // Back goes through Finish with "0" for both dates, so D1 equals D2, the period check passes
    // and the listener gets DateSelected with IsOk false rather than DidCancel.
    Finish(false, "0", "0");
    return;
  }
  
  
  private void Finish(boolean IsOk, String D, String toDate) {
    DBHelper db = new DBHelper(ctx);
    // Dashes are removed to match the yyyyMMdd pattern before converting to seconds; a start later
    // than the end shows a warning and keeps the screen open.
    long D1=db.getTimeSecound(D.replace("-", ""), "yyyyMMdd");
    long D2=db.getTimeSecound(toDate.replace("-", ""), "yyyyMMdd");
    if(D1>D2){
      WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.incorrect_period_1), 
      ctx.getResources().getString(R.string.act_warning));
      return;
    }
    // The tags hold the chosen items' values, or empty when nothing is chosen.
    String transStatus = spnTransStatus.getTag().toString();
    String trNo = spnTransOid.getTag().toString();
    // selectedIndex starts at 0, and only a positive value replaces the spinner's transaction id
    // with the index itself.
    if (selectedIndex>0) {      
      trNo = String.valueOf(selectedIndex);
    }
    PickListener.DateSelected(IsOk, D, txtServNo.getText().toString(),trNo,transStatus, toDate,TrType);
    finish();
  }
     
  /**
   * Stores the listener statically; Finish and the Cancel button call it, so it must be set before
   * the screen is used.
   */
  public static void DateSelected(Pickeristener mListener) {
    PickListener=mListener;
  }
  
  
  /**
   * Fills the status spinner from GetPayList1 with TRANSACTIONSTATUS and the transaction spinner
   * from GetTrans, makes both non-editable and clears their tags. Each selection listener stores
   * the chosen NameValue's value in its spinner's tag, and a null selection empties it.
   */
  private void InitSpnner()
  {
    DBHelper db = new DBHelper(ctx);
    //// SET TRANSACTION STATUS SPINNER
  List<NameValue> list=db.GetPayList1("TRANSACTIONSTATUS");
     db.InitSpnner(spnTransStatus, list);
     spnTransStatus.setTag("");
     spnTransStatus.setEditable(false);
     spnTransStatus.SelectedItemListener(new SelectedItemListener(){
     @Override
     public void OnSelectedItem(Object value){
        if(value != null){
         String TagId = ((NameValue)value).getValue();
         spnTransStatus.setTag(TagId);
       }else{
         spnTransStatus.setTag("");
        } 
      }
    });
    
///// SET TRANSACTION SPINNER
     spnTransOid.setEditable(false);
     spnTransOid.setTag("");
  List<NameValue> list1=new ArrayList<NameValue>();
  list1 =db.GetTrans();
  db.InitSpnner(spnTransOid, list1);
    
     spnTransOid.SelectedItemListener(new SelectedItemListener(){
     @Override
     public void OnSelectedItem(Object value){
        if(value != null){
         String TagId = ((NameValue)value).getValue();
         spnTransOid.setTag(TagId);
       }else{
         spnTransOid.setTag("");
       } 
      }
    });
    spnTransOid.setTag("");
  
  }
}

/*
 * Runs a screen that moves balance from the signed-in user to another user in two server round
 * trips. Query checks the recipient id and posts a QueryUser request. A successful reply shows the
 * recipient's name and balance, locks the id field and unlocks the amount, notes and transfer
 * controls. Transfer checks the amount, asks for confirmation and posts a TransBal request. A
 * successful reply updates the shared balance in WebAPIAsync.USERBAL and re-runs the query. Both
 * posts build the same four-part request, with the sequence placeholder filled at send time and
 * both tokens encrypted with WebAPIAsync.ENCKEY.
 */
package com.fenrirel.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.DialogListener;
import com.valvino.lib.SpelNumber;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.iDialog;

public class mgr_TransferActivity extends BaseActivity {
	
	private Context ctx;
	/**
	 * Holds the latest request task; each post replaces it with a new instance.
	 */
	private WebAPIAsync postAsync;
	/**
	 * Created by StartWatingProgress and dismissed only inside the web callbacks, which check it
	 * for null first.
	 */
	private ProgressDialog progress;
	private EditText txtUserId,txtAmount;
	private EditText txtOprNotes;
	private TextView txtUserName,txtUserBal,txtAmountText;
	private ImageButton btnCopy;
	private Button btnTransfer,btnReset,btnQuery;
	
	/**
	 * Shown in the toolbar and inserted into the confirmation question; it stays empty unless
	 * assigned before onCreate runs.
	 */
	public static String TITLE = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.transfer_tab);
		ctx = this;
		
		((TextView) toolbar.findViewById(R.id.title_text)).setText(TITLE);
		
		txtUserId = (EditText) findViewById(R.id.txt_user_id);
		txtUserName = (TextView) findViewById(R.id.lbl_username);
		txtUserBal = (TextView) findViewById(R.id.lbl_userbal);
		txtOprNotes = (EditText) findViewById(R.id.txt_notes);
		txtAmount = (EditText) findViewById(R.id.txt_amount);
		txtAmountText = (TextView) findViewById(R.id.lbl_amounttext);
		btnTransfer = (Button) findViewById(R.id.btn_transfer);
		btnReset = (Button) findViewById(R.id.btn_reset);
		btnQuery = (Button) findViewById(R.id.btn_query);
		
		btnReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				btnReset_OnClick();
			}
		});
		
		// Mode 1 of isDataCorrect checks only the recipient id, so a query needs no amount.
		btnQuery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				WebAPIAsync.HideSoftKeyboard((Activity)ctx);
				if(isDataCorrect(1))
					startQuery();
			}
		});
		
		btnCopy = (ImageButton) findViewById(R.id.btn_copy);
		btnCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copying only happens while the id field is disabled, which is the state after a
				// successful lookup; the button disables itself when CopyText returns true.
				if(txtUserId.isEnabled() == false){
					btnCopy.setEnabled(!WebAPIAsync.CopyText(ctx,txtUserId));
					return;
				}
			}
		});
		btnTransfer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The button is disabled before validation to block double taps; isDataCorrect
				// re-enables it on each rejection, and the confirmation callback sets it again.
				btnTransfer.setEnabled(false);
				WebAPIAsync.HideSoftKeyboard((Activity)ctx);
				if(isDataCorrect(2))
					ConfirmPostAlert(TITLE);
			}
		});
		
		ImageButton btnBack = (ImageButton) toolbar.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		
		
		txtAmount.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Spells the typed amount as words through SpelNumber; text that Double cannot
				// parse, such as "1.2.", clears the label instead of throwing.
				if(s!=null && !s.equals("") && s.length() != 0)
					try {
						txtAmountText.setText(SpelNumber.NumToStr(Double.parseDouble(s.toString())));
					} catch (NumberFormatException e) {
						txtAmountText.setText("");
					}
				else txtAmountText.setText("");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// txtBalance comes from BaseActivity and shows the caller's balance as last stored in
		// WebAPIAsync.USERBAL.
		txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title)+": ("+WebAPIAsync.USERBAL + ")");
		// Starting state: only the id is editable, and transfer, amount, notes and copy stay
		// disabled until a lookup succeeds.
		setControlStatus(true, false);
		DBHelper db = new DBHelper(ctx);
		String minAmount = db.GetServiceMinmums("MinimumBalanceTransferAmount", "1000");
		
		// The hint template has XXXX replaced by the stored minimum and YYYY by the currency
		// label, matching the limit that isDataCorrect enforces.
		txtAmount.setHint(ctx.getResources().getString(R.string.lyt_transfer_amount_title).replace("XXXX", minAmount).replace("YYYY", ctx.getResources().getString(R.string.act_rial)));
	
		txtUserId.requestFocus();
	}
	
	/**
	 * Returns to the starting control state and clears every input and result label, then raises
	 * the keyboard on the id field.
	 */
	private void btnReset_OnClick()
	{
		setControlStatus(true, false);
		txtUserId.setText("");
		txtAmount.setText("");
		txtUserName.setText("");
		txtOprNotes.setText("");
		txtUserBal.setText("");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(txtUserId, 0);
		txtUserId.requestFocus();
	}
	
	/**
	 * r1 controls only the id field; r2 controls every transfer-side control together, so the two
	 * groups can be switched independently.
	 */
	private void setControlStatus(boolean r1, boolean r2){
		txtUserId.setEnabled(r1);
		btnTransfer.setEnabled(r2);
		txtAmount.setEnabled(r2);
		txtOprNotes.setEnabled(r2);
		btnCopy.setEnabled(r2);
	}
	
	/**
	 * The worker thread sleeps 1 ms and then posts back to a Handler created on the calling
	 * thread. Building the request and calling postQueryUser therefore run on the UI thread, after
	 * the current click or callback returns.
	 */
	private void startQuery(){
		final Handler handler = new Handler();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try { 
					Thread.sleep(1);
				} catch (InterruptedException e) { e.printStackTrace(); }
					handler.post(new Runnable() {
						@Override
						public void run() {
							String pr = ctx.getResources().getString(R.string.smstext_parser);
							// The operations string is password, separator, the *SEQUNCE*
							// placeholder, separator, "QueryUser", separator, device ESN;
							// postQueryUser swaps in the sequence number.
							String EXTRA_OPERATIONS = WebAPIAsync.USERPWD + pr +"*SEQUNCE*"+pr+ "QueryUser" + pr + Crypto.getDeviceESN(ctx);
							String EXTRA_USERID = txtUserId.getText().toString();
							postQueryUser(WebAPIAsync.USERID, EXTRA_OPERATIONS,EXTRA_USERID);	
					}
				});
			};
		});
		thread.start();
	}
	
	/**
	 * tabid 1 validates the recipient id; any other value validates the amount against the stored
	 * minimum and the current balance.
	 */
	private boolean isDataCorrect(int tabid)
	{
		String userId = txtUserId.getText().toString();
		String user2Id = txtAmount.getText().toString();
		// An empty amount becomes "0", so it fails the minimum check whenever the minimum is above
		// zero.
		if (user2Id.trim().equals(""))  user2Id = "0";
		if(tabid == 1){
			if (userId.length() == 0 || userId.contains(" ")) {
				WebAPIAsync.showAlertDialog(ctx,ctx.getResources().getString(R.string.act_incorrect_userid), ctx.getResources().getString(R.string.act_error));
				return false;
			}
		}else{
			DBHelper db = new DBHelper(ctx);
			String minAmount = db.GetServiceMinmums("MinimumBalanceTransferAmount", "1000");	
			Double minimum = Double.parseDouble(minAmount);
			
			if(Double.parseDouble(user2Id) < minimum)
			{
				btnTransfer.setEnabled(true);
				WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_transfer_alert).replace("XXXX", minAmount),ctx.getResources().getString(R.string.act_error));
				return false;
			}
			// Thousands separators are stripped from the stored balance: with USERBAL "25,000", an
			// amount of 30000 compares against 25000 and is rejected.
			if(Double.parseDouble(user2Id) > Double.parseDouble(WebAPIAsync.USERBAL.replace(",", "")))
			{
				btnTransfer.setEnabled(true);
				WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance),ctx.getResources().getString(R.string.act_fail));
				return false;
			}
		}
		
		return true;
	}
	
	 /**
	  * Registers the answer listener before showing the question dialog, so the choice reaches
	  * this callback.
	  */
	 private void ConfirmPostAlert(String message){
	    	iDialog.OnSelect(new DialogListener() {
				@Override
				public void OnSelected(boolean yes) {
					if(yes)
					{
						WebAPIAsync.CONTEXT = ctx;
						// Everything is locked while the transfer is in flight; a reply or a send
						// failure unlocks it again.
						setControlStatus(false, false);
						StartWatingProgress();
												
						String pr = ctx.getResources().getString(R.string.smstext_parser);
						String EXTRA_OPERATIONS = WebAPIAsync.USERPWD +pr + "*SEQUNCE*"+pr+"TransBal" + pr + Crypto.getDeviceESN(ctx);	
						
						// The transfer payload is recipient id, amount and notes, joined with the
						// same separator the server replies use.
						String EXTRA_TRANS = txtUserId.getText().toString() + pr+txtAmount.getText().toString()+ pr+txtOprNotes.getText().toString();
						postTransfer(WebAPIAsync.USERID, EXTRA_OPERATIONS,EXTRA_TRANS);
					}
					else
						setControlStatus(false, true);
				}
			});
	    	iDialog.showQuestionDialog(ctx, ctx.getResources().getString(R.string.act_smsAlertMessage)+" " + message + ctx.getResources().getString(R.string.act_qMark), ctx.getResources().getString(R.string.act_warning),ctx.getResources().getString(R.string.act_yes),ctx.getResources().getString(R.string.act_no));
	    }
	 
	 /**
	  * Builds the request array as method name, "UserID;"-prefixed id, encrypted user token and
	  * encrypted operation token, then runs it through WebAPIAsync with PostMethod set to the same
	  * service name.
	  */
	 public void postTransfer(String s_uid, String s_user_token, String s_operator_token){
 		String[] s_params = new String[4];
		 	s_params[0] = App.iService;
		 	s_params[1] = "UserID;" + s_uid;
		 	
		 	// The sequence number is taken at send time, so each post carries the value SEQ
		 	// returns at that moment.
		 	String s_usertoken = s_user_token.replace("*SEQUNCE*",""+WebAPIAsync.SEQ());
		 	
		 	try {
		 		s_params[2] = "UserToken;" + Crypto.Encrypt(s_usertoken,WebAPIAsync.ENCKEY);
				s_params[3] = "OperationToken;" + Crypto.Encrypt(s_operator_token,WebAPIAsync.ENCKEY);
				
				postAsync = new WebAPIAsync(new WebListener() {
					@Override
					public void OnWebPostSent(String smsg){}
					@Override
					public void OnWebPostFail(){
						Toast.makeText(ctx,ctx.getResources().getString(R.string.act_smssendfail),Toast.LENGTH_LONG).show();
						if(progress!=null) progress.dismiss();
						setControlStatus(false, true);
					}
					@Override
					public void OnWebPostResult(String smsid, String message) {
						 if(progress!=null) progress.dismiss();
				         String[] arr = message.split(ctx.getResources().getString(R.string.smstext_parser));
				         boolean Cancelled = false;
				         String t0 = (App.iService + "Response").toUpperCase();
				         String t1 = "QueryUser".toUpperCase();
				         String t2 = "TransBal".toUpperCase();
				         
				         // Only replies whose id equals the service name plus "Response", ignoring
				         // case, are handled; any other reply leaves the dialog dismissed and the
				         // controls unchanged.
				         if(smsid.toUpperCase().equals(t0))
				         {
				         if(arr[0].toUpperCase().equals("OK"))
				         {
				        	 // On OK, field 2 of the split reply is the caller's new balance. It
				        	 // is pushed to this screen, MainActivity and BaseActivity.
				        	 WebAPIAsync.USERBAL = arr[2];
				        	 txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title)+": (" + WebAPIAsync.USERBAL+")");		
				        	 MainActivity.setUserbal();
				        	 BaseActivity.setUserbal();
				        	 WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc),ctx.getResources().getString(R.string.act_succes));
						     // startQuery posts its work to the handler, so the reset below runs
						     // first. The query reply later switches the controls back to the
						     // transfer state.
						     startQuery();
						     setControlStatus(true, false);
				        	 return;
				         }						    	
				         Cancelled = true;
				         
				         if(Cancelled) 
				         {
				        	 // An error reply with at least three fields shows as "(code): text"
				        	 // from fields 1 and 2; shorter replies show raw.
				        	 if(arr.length >= 3)	
				        	 WebAPIAsync.showAlertDialog(ctx, "(" + arr[1] +"): "+ arr[2],ctx.getResources().getString(R.string.act_fail));
				        	 else WebAPIAsync.showAlertDialog(ctx, message,ctx.getResources().getString(R.string.act_fail));
				        	setControlStatus(false, true);
				         }
				         }
					}
				});
				postAsync.PostMethod = s_params[0];
				postAsync.execute(s_params);
			} catch (Exception e1) {
				e1.printStackTrace();
				 WebAPIAsync.showAlertDialog(ctx, e1.getMessage(),ctx.getResources().getString(R.string.act_warning));
			}
	    }
	 public void postQueryUser(String s_uid, String s_user_token, String s_operator_token){
		 // The progress dialog opens before the tokens are built, so it also covers the encryption
		 // step.
		 StartWatingProgress();
		 String[] s_params = new String[4];
		 s_params[0] = App.iService;
		 s_params[1] = "UserID;" + s_uid;
		 
		String s_usertoken = s_user_token.replace("*SEQUNCE*",""+WebAPIAsync.SEQ());
		
		try {
			s_params[2] = "UserToken;" + Crypto.Encrypt(s_usertoken,WebAPIAsync.ENCKEY);
			s_params[3] = "OperationToken;" + Crypto.Encrypt(s_operator_token,WebAPIAsync.ENCKEY);
			
			postAsync = new WebAPIAsync(new WebListener() {
				@Override
				public void OnWebPostSent(String smsg){}
				@Override
				public void OnWebPostFail(){
					Toast.makeText(ctx,ctx.getResources().getString(R.string.act_smssendfail),Toast.LENGTH_LONG).show();
					if(progress!=null) progress.dismiss();
				}
				@Override
				public void OnWebPostResult(String smsid, String message) {
					if(progress!=null) progress.dismiss();
					String[] arr = message.split(ctx.getResources().getString(R.string.smstext_parser));
					boolean Cancelled = false;
					String t0 = (App.iService + "Response").toUpperCase();
					  
					if(smsid.toUpperCase().equals(t0))
					{
				    if(arr[0].toUpperCase().equals("OK"))
				    {
				    	// A fifth field, when present, carries the caller's own balance and
				    	// refreshes the header.
				    	if(arr.length>4) {
				    		WebAPIAsync.USERBAL = arr[4];	
				    		txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title)+": (" + WebAPIAsync.USERBAL+")");
				    	}
				    	 // Amount and notes are cleared so values typed for a previous recipient
				    	 // are not sent to the new one.
				    	 txtAmount.setText("");
						 txtOprNotes.setText("");
						 // Fields 2 and 3 of the reply are the recipient's name and balance.
						 txtUserName.setText(arr[2]);
						 txtUserBal.setText(arr[3]);
						 setControlStatus(false, true);
					     return;
				    }						    	
					Cancelled = true;
					if(Cancelled) {	
						 if(arr.length >= 3)
							WebAPIAsync.showAlertDialog(ctx, "(" + arr[1] + "): " + arr[2],ctx.getResources().getString(R.string.act_fail));
						else  WebAPIAsync.showAlertDialog(ctx, message,ctx.getResources().getString(R.string.act_fail));
						// Back to id entry: nothing may go to a recipient the lookup refused.
						setControlStatus(true, false);
					}		
					}
				}
			});
			postAsync.PostMethod = s_params[0];
			postAsync.execute(s_params);
		} catch (Exception e1) {
			e1.printStackTrace();
			 WebAPIAsync.showAlertDialog(ctx, e1.getMessage(),ctx.getResources().getString(R.string.act_warning));
		}
    }
	
	 /**
	  * The dialog cannot be cancelled by the user. Only a server reply or a send failure dismisses it. Its theme id
	  * is read from a string resource as an integer.
	  */
	 private void StartWatingProgress() {
			// Stored in the field so the web callbacks can dismiss this dialog.
			progress = new ProgressDialog(ctx,Integer.parseInt(ctx.getResources()
					.getString(R.string.act_dialog_style)));
			progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
			progress.setMessage(ctx.getResources().getString(
					R.string.act_waiting_id));
			progress.setCancelable(false);
		
			progress.show();
	}
}

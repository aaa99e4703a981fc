/*
 * Collects a 9-digit number starting with 7 and sends an encrypted activation request for it to
 * the web API. As the user types, checkNum trims the field to allowed prefixes. At exactly 9
 * digits, the screen looks up the contact name and, if the balance is at least 10, posts a
 * QueryBalance whose reply can fill in the subscriber name. The Active button validates the
 * number, asks for confirmation, then posts DoPaymentYTC. Both replies arrive in OnWebPostResult,
 * which splits them on the parser string and branches on the method name. setControlStatus moves
 * the controls between entry, waiting and finished states.
 */
package com.fenrirel.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.DialogListener;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.iDialog;

public class SIM_3GActivity extends BaseActivity implements WebListener {

	/**
	 * Set by the menu screen before it starts this activity. It is shown in the title bar and
	 * passed as the number in the confirmation question.
	 */
	public static String TITLE = "";

	private DBHelper DB;
	private EditText txtPhone;
	private ImageButton btnContact, btnCopy;
	private int selectedServiceIndex = 0;
	private Context ctx;
 	private Button btnActive, btnReset;
	private WebAPIAsync postAsync;
	private ProgressDialog progress;

	private TextView txtSubcriberName;

 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	  
		setContentView(R.layout.activity_3g_sim);
		ctx = this;
		DB = new DBHelper(ctx);
 		final TextView txtTitle = ((TextView) findViewById(R.id.title_text));
		txtTitle.setText(TITLE);
		txtPhone = (EditText) findViewById(R.id.txt_phone_no);
		
		 btnActive = (Button) findViewById(R.id.btn_active);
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
				loadContactActivity(txtTitle.getText().toString());
			}
		});

		btnCopy = (ImageButton) findViewById(R.id.btn_copy);
		btnCopy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Copying works only once the field is locked, after a query or result. The copy
				// button is disabled when CopyText returns true.
				if(!txtPhone.isEnabled()){
				btnCopy.setEnabled(!WebAPIAsync
						.CopyText(ctx, txtPhone));
				}
			}
		});

		 btnActive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WebAPIAsync.HideSoftKeyboard((Activity)ctx);
				doTransfer();
			}
		});
		
		

		// The toolbar's back button closes this screen.
		 final ImageButton btnBack = (ImageButton) toolbar.findViewById(R.id.btn_back);
		
		btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		
		
		
		
		txtSubcriberName=(TextView)findViewById(R.id.txt_subscriber_name);
		
		
		txtPhone.addTextChangedListener(new TextWatcher() {	
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// checkNum may rewrite the field, and that change fires this watcher again with
				// the new text.
				if (s == null || s.equals("") || s.length() == 0) {
					checkNum("");
				}else{
					checkNum(s.toString());
						// A lookup runs only at exactly 9 characters. Commas are stripped before
						// parsing, so a balance of "1,250.50" becomes 1250.50, which passes the 10
						// threshold.
						if(s.length()==9){
							txtSubcriberName.setText(DataHelper.getContactName(ctx, s.toString()));
							if(Double.parseDouble(WebAPIAsync.USERBAL.replace(",","")) >=10 )
								startQuery();
							else {
								WebAPIAsync.showAlertDialog(ctx, ctx
										.getResources().getString(
												R.string.act_wrong_balance), ctx
										.getResources()
										.getString(R.string.act_fail));
							}
						}
							
						
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {		
			}
			@Override
			public void afterTextChanged(Editable s) {
			
			}
		});
		
		// A contact picked in SearchActivity has spaces, dashes and parentheses removed. Numbers
		// with a 967, 00967 or +967 prefix keep their last 9 digits, so "+967 77-123-4567" becomes
		// "771234567". Setting the text runs the watcher, which can start the query.
		SearchActivity.OnSelectedItem(new SelectItemListener() {

			@Override
			public void OnSelectedItem(ContactItem item) {
				String phone = item.getDefaultPhone();
				phone = phone.replace(" ", "");
				phone = phone.replace("-", "");
				phone = phone.replace("(", "");
				phone = phone.replace(")", "");

				if (phone.startsWith("00967") || phone.startsWith("967")
						|| phone.startsWith("+967")) {

					phone = phone.substring(phone.length() - 9, phone.length());
				}
				txtPhone.setText(phone);
				txtSubcriberName.setText(item.getContactName());
			}
		});
		
		
		
		txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title)+": ("+WebAPIAsync.USERBAL+")");
		// Starting state: the phone field and contact button are enabled and the copy button is
		// disabled.
		setControlStatus(true, false);
		WebAPIAsync.setAppFont(ctx,(TextView)findViewById(R.id.txt_note),"a1.ttf",20);
		
		
		txtPhone.requestFocus();

	}
	
	
	/**
	 * Keeps text starting "77" as it is. Other text starting "7" is kept at 9 characters and
	 * otherwise cut back to "7" with the cursor after it, so "71" becomes "7". Anything else is
	 * cleared, so "55" and a lone "3" both become empty.
	 */
	private void checkNum(String pn) {
		if (pn.length() >= 2) {
			String p = pn.substring(0, 2);
			if (!p.equals("77")) {
				if (pn.startsWith("7")) {
					if (pn.length() == 9) {
						// Skipping setText when the text already matches stops the watcher from
						// firing again on identical text.
						if (!txtPhone.getText().toString().equals(pn))
							txtPhone.setText(pn);
					} else {
						txtPhone.setText(pn.substring(0, 1));
						txtPhone.setSelection(1);
					}
				} else {
					txtPhone.setText("");
				}
			}
		}else{
			if(pn.length()>=1){
				String p = pn.substring(0, 1);
				if (!p.equals("7")) {
					txtPhone.setText("");
				}
			}
		}
		
		
	}
	
	/**
	 * The dialog theme comes from a string resource parsed as an int. An empty msg falls back to
	 * the sending title.
	 */
	private void StartWatingProgress(String msg) {

		progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources()
				.getString(R.string.act_dialog_style)));

		progress.setTitle(msg.equals("") ? ctx.getResources().getString(
				R.string.act_sending_id) : msg);
		progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
		progress.setCancelable(false);
		progress.show();

	}

	/**
	 * Shows a loading dialog, then a background thread polls SearchActivity.ISDONE every 10 ms.
	 * When it is set, the thread closes the dialog, sets SearchActivity's static fields and starts
	 * it.
	 */
	private void loadContactActivity(String title) {

		StartWatingProgress(ctx.getResources().getString(
				R.string.act_loadin_id));

		new Thread(new Runnable() {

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
				// The filters cover the 77 prefix in plain, +96777 and 0096777 forms, plus an
				// empty entry.
				SearchActivity.FILTERVALUES = new String[] { "", "77%",
						"+96777%", "0096777%" };

				Intent intent2 = new Intent();
				Intent intent = new Intent(ctx, SearchActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
			}
		}).start();

	}

	private void dismiss() {
		if (progress != null)
			progress.dismiss();
	}

	/**
	 * Returns to the entry state with an empty number and name, ready for a new number.
	 */
	private void btnReset_OnClick() {
		setControlStatus(true, false);
		txtPhone.setText("");
		txtSubcriberName.setText("");
 		txtPhone.requestFocus();
	}

	/**
	 * status controls the phone field and contact button, and btnsts controls the copy button. The
	 * code uses (true,false) for entry, (false,true) after a reply or cancel, and (false,false)
	 * while a payment is being sent.
	 */
	private void setControlStatus(boolean status, boolean btnsts) {
		txtPhone.setEnabled(status);
		btnContact.setEnabled(status);
		btnCopy.setEnabled(btnsts);
		
	}

	private void startQuery() {
 		setControlStatus(false, true);
		// The line query of the 77 network; its reply fills the subscriber name when none is shown.
		String p = ctx.getResources().getString(R.string.smstext_parser);
		// The token fields are joined by the parser string: password, a sequence placeholder
		// filled in by postQueryBalance, phone, fixed fields and the device ESN. The user ID is
		// passed as the first argument.
		postQueryBalance(WebAPIAsync.USERID, WebAPIAsync.USERPWD + p + "*SEQUNCE*" + p + txtPhone.getText().toString()
				+ p + "005" + p + "0" + p + Crypto.getDeviceESN(ctx) + p + "0" + p + "0");
	}

	@Override
	public void OnWebPostFail() {
		// After a failed post, the field stays locked with copy enabled, and the user must press
		// reset to try again.
		dismiss();
		setControlStatus(false, true);
		Toast.makeText(ctx, ctx.getResources().getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
		
	}

	@Override
	public void OnWebPostResult(String PostMetod, String result) {

		dismiss();
		// Replies are parser-separated fields with a status in data[0]. For a successful payment,
		// data[1] holds the new balance.
		String[] data = result.split(ctx.getResources().getString(R.string.smstext_parser));

		String PayMethod = "DoPaymentYTCResponse".toUpperCase();
		String BalMethod = "QueryBalanceResponse".toUpperCase();

		if (data[0].toUpperCase().equals("OK")) {

			// A successful payment stores and shows the new balance, reports success, then resets
			// the form for the next number.
			if (PostMetod.toUpperCase().equals(PayMethod)) {
				setControlStatus(false, true);
				WebAPIAsync.USERBAL=data[1];
				txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title)+": ("+WebAPIAsync.USERBAL+")");
				WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.success_proc), ctx
					   .getResources()
					  .getString(R.string.act_succes));
				btnReset_OnClick();
			}else if(PostMetod.toUpperCase().equals(BalMethod)){
				// A query reply needs at least six fields. The name at index 5 is used only if no
				// contact name is already shown.
				if(data.length>5){
					if(txtSubcriberName.getText().toString().equals(""))
					txtSubcriberName.setText(data[5]);
				}
			}
			
			 

		} else {
			 
 			// With three or more fields, the failure reads "(data[1]): data[2]", so "ERR|12|text"
 			// shows "(12): text". Shorter replies are shown raw.
 			if (data.length >= 3) {
				 
				WebAPIAsync.showAlertDialog(ctx,
						"(" + data[1] + "): " + data[2], ctx.getResources()
								.getString(R.string.act_fail));
			} else {
				WebAPIAsync.showAlertDialog(ctx, result, ctx.getResources()
						.getString(R.string.act_fail));
			}
			setControlStatus(false, true);

		}

	}

 	/**
 	 * The listener is registered before the question is shown, so the answer reaches it. Yes locks
 	 * every control and posts the payment. No leaves the field locked with copy enabled.
 	 */
 	private void ConfirmPostAlert(final String posData, String smsNo) {
		iDialog.OnSelect(new DialogListener() {

			@Override
			public void OnSelected(boolean IsSelect) {
				if (IsSelect) {
					
					WebAPIAsync.CONTEXT = ctx;
					setControlStatus(false, false);
					 String smsno = ctx.getResources().getString(
								R.string.smstext_parser);
					postPaymentYTC(WebAPIAsync.USERID, posData);
 					

				} else {

					setControlStatus(false, true);
				}
			}
		});

		iDialog.showQuestionDialog(
				ctx,
				ctx.getResources().getString(R.string.act_smsAlertMessage)
						+ " " + smsNo
						+ ctx.getResources().getString(R.string.act_qMark), ctx
						.getResources().getString(R.string.act_warning), ctx
						.getResources().getString(R.string.act_yes), ctx
						.getResources().getString(R.string.act_no));
	}
	


	/**
	 * Hides the keyboard, then requires a non-blank, 9-character number starting with 7 that is
	 * not "777777777". Each rejection shows the wrong-phone warning and returns false.
	 */
	private boolean isCorrectPhone() {

		WebAPIAsync.HideSoftKeyboard(this);
		
		String phone = txtPhone.getText().toString();
		
		if (phone.isEmpty() || phone.trim().equals("")) {

			WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(
					R.string.act_wrong_phone), ctx.getResources().getString(
					R.string.act_warning));
			return false;
		} else {

			if (phone.length() != 9) {

				WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(
						R.string.act_wrong_phone), ctx.getResources()
						.getString(R.string.act_warning));
				return false;
			} else {
				String num = phone.substring(0, 1);

				if (num.equals("7") && !phone.equals("777777777")) {
					return true;
				} else {

					WebAPIAsync.showAlertDialog(ctx, ctx.getResources()
							.getString(R.string.act_wrong_phone), ctx
							.getResources().getString(R.string.act_warning));
					return false;
				}
			}

		}

	}
	
/**
 * Does nothing unless WebAPIAsync.isPermitted allows level 1. It sends three fields: the method
 * name, "UserID;" plus the first argument, and "UserToken;" plus the encrypted token. This
 * activity is the listener, so the reply comes back through OnWebPostResult.
 */
public void postQueryBalance(String pwd, String posData) {
		
		if (WebAPIAsync.isPermitted(ctx,
				1)) {

			String PostMethod ="QueryBalance";
			String UserName ="UserID;"+ pwd;
			 
			// The placeholder is swapped for a fresh WebAPIAsync.SEQ() value just before
			// encryption, so each request carries its own sequence number.
			String UserToken =posData.replace("*SEQUNCE*", String.valueOf( WebAPIAsync.SEQ()));

			try {

				UserToken ="UserToken;"+ Crypto.Encrypt(UserToken,WebAPIAsync.ENCKEY) ;
				
				String[] data = new String[] { PostMethod, UserName,
					UserToken };

			postAsync = new WebAPIAsync(this);
			WebAPIAsync.CONTEXT = ctx;

			postAsync.PostMethod = PostMethod;
			postAsync.execute(data);

			} catch (Exception ex) {

 				// Encryption or posting errors are shown as a warning instead of being sent.
 				ex.printStackTrace();
				WebAPIAsync.showAlertDialog(ctx, ex.getMessage(),
						ctx.getResources().getString(R.string.act_warning));
			 
			}
 		}
		
		
 	}
	
	
	
	/**
	 * Builds the payment token as password, sequence placeholder, phone, "Do3GActive" and ESN,
	 * joined by the parser string. The request is posted only after the user confirms.
	 */
	private void doTransfer() {

		
		if (isCorrectPhone()) {
			try {
  				String smsno = ctx.getResources().getString(
						R.string.smstext_parser);

				String smsText = WebAPIAsync.USERPWD + smsno + "*SEQUNCE*"
						+ smsno + txtPhone.getText().toString() + smsno
						+ "Do3GActive" + smsno
						+ Crypto.getDeviceESN(ctx);

  				ConfirmPostAlert(smsText, TITLE);				

			} catch (Exception e) {
				WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), 
						ctx.getResources().getString(R.string.act_fail));
				e.printStackTrace();
			}

		}

	}


	@Override
	public void OnWebPostSent(String PostMetod) {
		
	}
	
	
	/**
	 * Same dialog as the one-argument version, but always with the sending title. OnWebPostResult
	 * and OnWebPostFail close it.
	 */
	private void StartWatingProgress() {

		progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources()
				.getString(R.string.act_dialog_style)));

		progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
		progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
		progress.setCancelable(false);
		progress.show();

	}
	
	/**
	 * Shows the progress dialog, fills in the sequence, encrypts the token and posts DoPaymentYTC
	 * with this activity as the listener.
	 */
	public void postPaymentYTC(String Input1, String Input2) {

		StartWatingProgress();
		
		String PostMethod = "DoPaymentYTC";
		String UserName = "UserID;" + Input1;
		
		Input2 = Input2.replace("*SEQUNCE*", String.valueOf( WebAPIAsync.SEQ()));
		
		String[] data = null;
		
		try {
			data = new String[] { PostMethod, 
					UserName,
					"UserToken;" + Crypto.Encrypt(Input2,WebAPIAsync.ENCKEY) };

			postAsync = new WebAPIAsync(this);
			
			postAsync.PostMethod = PostMethod;
			postAsync.execute(data);
			
		} catch (Exception ex) {

			ex.printStackTrace();
 			WebAPIAsync.showAlertDialog(ctx, ex.getMessage(),
					ctx.getResources().getString(R.string.act_warning));
			return;

		}

	}
}

/*
 * Screen for changing the signed-in user's password. Typing the old password and leaving its field
 * enables Save only when the text matches the static OLDPWD. On Save the new password must pass
 * length, difference and confirmation checks. A valid request joins the old password, a sequence
 * placeholder, the new password and the device ESN with the smstext_parser delimiter. After a
 * yes/no confirmation, the request is encrypted with WebAPIAsync.ENCKEY and posted as
 * ChangePassword. The WebListener callbacks take the reply, and an OK reply stores the new
 * password in the local database and signs the user out.
 */
package com.fenrirel.app;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Bundle;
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

public class PasswordActivity extends BaseActivity implements WebListener{
	/**
	 * Static and starting empty, so these need values before the screen is used; USERID keys the
	 * request and the database row, and OLDPWD is what every old-password check compares against.
	 */
	public static String USERID = "";
	public static String TITLE = "";
	public static String OLDPWD="";
	/**
	 * Filled by loadUserData from entry 3 of the user row; the request itself is encrypted with
	 * WebAPIAsync.ENCKEY.
	 */
	public static String ENCKEY="";
	/**
	 * Created in StartWatingProgress when a post starts and dismissed by OnWebPostFail or
	 * OnWebPostResult.
	 */
	private ProgressDialog progress;
	private WebAPIAsync postAsync;
	Context ctx;
	private EditText txtOldPin;
	private EditText txtNewPin;
	private EditText txtConfPin;
	/**
	 * Kept as fields because OnWebPostResult runs later and saves newPin once the server accepts
	 * the change.
	 */
	String oldPass;
	String newPin;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_tab);
		this.ctx=this;
		TextView title_text=(TextView)findViewById(R.id.title_text);
		title_text.setText("تغيير كلمة المرور");
		
		txtOldPin=(EditText)findViewById(R.id.txt_oldpin);
		txtNewPin=(EditText)findViewById(R.id.txt_newpin);
		txtConfPin=(EditText)findViewById(R.id.txt_confpin);

		final Button btn_Save=(Button)findViewById(R.id.btn_save);
		// Stays disabled until the old-password field loses focus holding a value equal to OLDPWD.
		btn_Save.setEnabled(false);
		btn_Save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				hideSoftKeyboard();
				oldPass = txtOldPin.getText().toString();
				newPin = txtNewPin.getText().toString();
				String confPass = txtConfPin.getText().toString();
				// The checks run in order and stop at the first failure, each showing its own
				// error dialog; a 6-character new password is rejected as too short before the old
				// password is looked at, while lengths 8 to 50 go on to the next checks.
				if(newPin.length()<8){
					WebAPIAsync.showAlertDialog(ctx, 
					getResources().getString(R.string.act_small_password),
			    	getResources().getString(R.string.act_error));			    
			  	 return;
			  }else if(newPin.length()>50){
			  		 WebAPIAsync.showAlertDialog(ctx, 
					getResources().getString(R.string.act_large_password),
			    	getResources().getString(R.string.act_error));			    
			  	 return;
			  }else if(oldPass.equals("")){
						 WebAPIAsync.showAlertDialog(ctx, 
						getResources().getString(R.string.act_updateerror),
				    	getResources().getString(R.string.act_error));			    
				  	 return;
				}else if(!OLDPWD.equals(oldPass)){
						 WebAPIAsync.showAlertDialog(ctx, 
						getResources().getString(R.string.act_incorrectpin),
				    	getResources().getString(R.string.act_error));			    
				  	 return;
				}else if(OLDPWD.equals(newPin)){
						 WebAPIAsync.showAlertDialog(ctx, 
						getResources().getString(R.string.act_no_changed_pw),
				    	getResources().getString(R.string.act_error));			    
				  	 return;
				} else{
	        // A confirmation mismatch shows a toast rather than a dialog and sends nothing.
	        if(newPin.equals(confPass)){
		          String delim_text = getResources().getString(R.string.smstext_parser);
		          // The *SEQUNCE* marker is replaced in postChangePasscode with WebAPIAsync.SEQ(),
		          // so the sequence number is taken at send time, after the user confirms.
		          String userPassword = OLDPWD + delim_text + "*SEQUNCE*" + delim_text +newPin+ delim_text+
		          Crypto.getDeviceESN(ctx);
		          try {
		            newPin = newPin.equals("")?oldPass:newPin;
		          	ConfirmPostAlert(userPassword);
		          } catch (Exception e) {
		          	e.printStackTrace();
		          }
	        }else{
	        	Toast.makeText(ctx,getResources().getString(R.string.act_passworderror),Toast.LENGTH_LONG).show();
	        }				
				}		
			}
		});
		txtOldPin.requestFocus();
		txtOldPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {	
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Acts only when focus leaves the field: a match enables Save and loads the user
				// row, anything else disables Save again, so editing back to a wrong value relocks
				// it.
				if(!hasFocus){
					if(txtOldPin.getText().toString().equals(OLDPWD)){
						btn_Save.setEnabled(true);
						loadUserData();
					}else{
						btn_Save.setEnabled(false);
					}
				}
			}
		});
		ImageButton btn_back = (ImageButton) toolbar.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
		@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * The listener is registered with iDialog before the question is shown; only a yes answer sets
	 * WebAPIAsync.CONTEXT and sends the request, and a no answer does nothing.
	 */
	private void ConfirmPostAlert(final String postText) {
		  iDialog.OnSelect(new DialogListener() {
	      @Override
	      public void OnSelected(boolean isOk) {
	        if(isOk){
	          WebAPIAsync.CONTEXT=ctx;
	          postChangePasscode(USERID, postText);
	        }
	      }
	    });
	    iDialog.showQuestionDialog(ctx, 
	       ctx.getResources().getString(R.string.act_change_pass_alert), 
	       ctx.getResources().getString(R.string.act_change_pass_title),
	       ctx.getResources().getString(R.string.act_yes),
	       ctx.getResources().getString(R.string.act_no));    
	  }
	
	@Override
	public void OnWebPostSent(String PostMethod) {
	}

	@Override
	public void OnWebPostFail() {
		progress.dismiss();
		Toast.makeText(ctx, ctx.getResources().getString(R.string.act_smssendfail),Toast.LENGTH_LONG).show();
	}

	@Override
	public void OnWebPostResult(String PostMethod, String ResultStr) {
		progress.dismiss();
		// The reply is split on the same delimiter used to build the request; only
		// ChangePasswordResponse replies are handled, compared without regard to case.
		String parser=ctx.getResources().getString(R.string.smstext_parser);
		String[] msgArray= ResultStr.split(parser);
		String RESPONSEType=("ChangePasswordResponse").toUpperCase();
		if(PostMethod.toUpperCase().equals(RESPONSEType)){
			// First field OK means success: the saved login password is cleared when a login
			// context exists, then the new password is written locally.
			if(msgArray[0].toUpperCase().equals("OK")){
				if(WebAPIAsync.LogInContext != null){
					WebAPIAsync.toSavePass(WebAPIAsync.LogInContext, "");
				}

				UpdateUserData(newPin);
			}else {
				// An error reply with at least three fields is shown as "(second): third", so
				// fields E, 12 and Bad token show "(12): Bad token"; shorter replies are shown
				// whole.
				if(msgArray.length>=3){
					WebAPIAsync.showAlertDialog(ctx, "("+msgArray[1]+"): "+ msgArray[2],
					ctx.getResources().getString(R.string.act_fail));
				}else{
					WebAPIAsync.showAlertDialog(ctx, ResultStr, ctx.getResources().getString(R.string.act_fail));
				}
			}
		}
	}

	/**
	 * Passes newPin and newPwd to DBHelper.UpdateUserData; on the click path both hold the new
	 * password. On success WebAPIAsync.USERPWD is updated and SignOut is called, with an
	 * ActivityNotFoundException from it reported in a toast. A failed update only shows a
	 * save-failure toast.
	 */
	private void UpdateUserData(String newPwd) {
		DBHelper db = new DBHelper(ctx);
		boolean res= db.UpdateUserData(USERID, newPin,newPwd);
		if(res){
			try {
		  		WebAPIAsync.USERPWD = newPwd;
				WebAPIAsync.SignOut(ctx, false);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(ctx, ctx.getResources().getString(R.string.fail_proc)+
				"\n"+e.getMessage().toString(), Toast.LENGTH_LONG).show();
			} 
		} else {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.act_savefail), Toast.LENGTH_LONG).show();
		}
	}
	private void loadUserData() {
		DBHelper db = new DBHelper(ctx);
		// The returned row needs at least four entries, since entry 3 is read directly.
		String[] UserData=db.GetUserData(USERID);
			ENCKEY = UserData[3];
	}
	public void postChangePasscode(String USERID, String userPassword) {
		// The progress dialog is shown first so the fail and result callbacks have a dialog to
		// dismiss.
		StartWatingProgress();
	  // Three entries: the method name, then "key;value" pairs for UserID and the encrypted
	  // UserToken.
	  String[] PostValue=new String[3];
	  PostValue[0]="ChangePassword";
	  PostValue[1]="UserID;"+USERID;
	  userPassword = userPassword.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
	  try {
	    PostValue[2]="UserToken;"+Crypto.Encrypt(userPassword,WebAPIAsync.ENCKEY);
	    postAsync = new WebAPIAsync(this);
	    postAsync.PostMethod=PostValue[0];
	    postAsync.execute(PostValue);
	  } catch (Exception e) {
	    e.printStackTrace();
	    WebAPIAsync.showAlertDialog(ctx, e.getMessage(),ctx.getResources().getString(R.string.act_warning));
	  }
	}
	private void StartWatingProgress(){
		// The dialog theme comes from a string resource parsed as an integer, so act_dialog_style
		// must hold a number; setCancelable(false) keeps the dialog up until a callback dismisses
		// it.
		progress = new ProgressDialog(ctx,
			Integer.parseInt(getResources().getString(R.string.act_dialog_style)));
		progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
		progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
		progress.setCancelable(false);
		progress.show();
	}
	public void hideSoftKeyboard(){
	}
}

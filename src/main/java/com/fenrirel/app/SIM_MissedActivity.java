/*
 * Runs a form that records an application for a phone number and submits it to a web service.
 * Typing a 9-digit number that starts with 77 triggers a balance query. The reply's line type
 * (MobileType), together with the SIM or programmed radio choice, selects the service code
 * (RuimServiceType) whose cost is shown. Submitting validates the form, stores a local row under a
 * temporary negative id, and posts the request with base64 images through WebSet; a successful
 * reply renames the row to the server id and enables withdrawal (Reject), which marks the row with
 * status 3. Withdrawn rows can be paged with the next and back buttons over the cursor c, then
 * resubmitted or deleted. The fields MobileType, RuimServiceType, URI1, URI2 and AppStatus carry
 * state between these steps.
 */
package com.fenrirel.app;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.ImageResize;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.cyvatix.lib.WebSet;
import com.cyvatix.lib.WebSetListener;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class SIM_MissedActivity extends BaseActivity implements WebListener  {
	public static final int CAMERA_PIC1_REQUEST = 1;
	public static final int CAMERA_PIC2_REQUEST = 2;
	public static final int CAMERA_PIC3_REQUEST = 3;

	/**
	 * Static, so it is set from outside before this screen opens; onCreate reads it for the
	 * toolbar title and the contact search copies it into SearchActivity.TITLE.
	 */
	public static String TITLE="";
	private Context ctx; 

    ImageButton btnSimScan,btnCardScan,btnFace1,btnFace2, btnNext,btnBack,loadButton;
	Button btnCameFace1,btnCameFace2,btnReset,btnSubmit,btnFallBack;
    EditText txtSimId,txtPhoneNo,txtPersNo;
	RadioButton rdoSim,rdoProg;
	File actualImage;
	/**
	 * MobileType is "0" after doNew and is replaced by values[2] of a balance reply or by a stored
	 * LineType column; "1" selects codes 44/45 and any other value selects 46/47. RuimServiceType
	 * holds the chosen code and is sent in the operation token.
	 */
	private String MobileType,RuimServiceType;
	/**
	 * Image URIs returned by ImageResize for face 1 and face 2; saveApplication stores them joined
	 * by '#', and GetApplication/BakApplication split them back.
	 */
	private Uri URI1,URI2;
	private DBHelper DB;
	private TextView txtAppNo,txtAmount,txtSubcriberName;
	/**
	 * Shared ContentValues reused by every saveApplication call rather than rebuilt each time.
	 */
	private ContentValues values=new ContentValues();
	/**
	 * Cursor over rows with status 3, opened lazily by the first GetApplication call and closed in
	 * onDestroy.
	 */
	private Cursor c;
	private ImageResize IR;
	private WebAPIAsync postAsync;
	/**
	 * Only the most recent dialog is kept, so dismiss() closes the last one StartWatingProgress
	 * opened.
	 */
	private ProgressDialog progress;
    public static String[] messages;
	/**
	 * 0 for a new form, 1 after a successful submit, 3 after a withdrawal; rows loaded from the
	 * database can also bring 2 or 4, which only change which buttons are enabled.
	 */
	private int AppStatus=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_missed_sim);
		this.ctx = SIM_MissedActivity.this;
	 	DB = new DBHelper(ctx);
		IR=new ImageResize(ctx);
	 	toolbar =(Toolbar) findViewById(R.id.toolbar);
	 	TextView txtTitle=(TextView)toolbar.findViewById(R.id.title_text);
	 	txtTitle.setText(TITLE);
	 	
	 	// Shows the global balance string as received, commas included.
	 	txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL+")");
	 	ImageButton btn=(ImageButton)toolbar.findViewById(R.id.btn_back);
	 	btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		// The ZXing library needs display metrics before CaptureActivity is started from either
		// scan button.
		ZXingLibrary.initDisplayOpinion(this);
        
		btnSimScan=(ImageButton)findViewById(R.id.sim_btn_sim_scan);
		btnSimScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 111 makes onActivityResult put the decoded text into the SIM id
				// field.
				Sacn(111);
			}
		});
		btnCardScan=(ImageButton)findViewById(R.id.sim_btn_card_scan);
		btnCardScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any request code other than 111, here 211, makes onActivityResult put the
				// decoded text into the personal number field.
				Sacn(211);
			}
		});
		txtAmount=(TextView)findViewById(R.id.txt_oper_amount);
		txtPhoneNo=(EditText) findViewById(R.id.txt_phoneno);
		btnCameFace1=(Button)findViewById(R.id.sim_btn_came_face1);
		btnCameFace1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doGallery(1);
			}
		});
		btnCameFace2=(Button)findViewById(R.id.sim_btn_came_face2);
		btnCameFace2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doGallery(2);
			}
		});
		txtAppNo=(TextView)findViewById(R.id.txt_sim_app_id);
		txtPersNo=(EditText)findViewById(R.id.sim_txt_pers_no);
		btnNext=(ImageButton)findViewById(R.id.btn_next_app);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetApplication();
			}
		});
		btnBack=(ImageButton)findViewById(R.id.btn_back_app);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BakApplication();
			}
		});
		
		btnFace1=(ImageButton)findViewById(R.id.sim_btn_pers_face1);
		btnFace2=(ImageButton)findViewById(R.id.sim_btn_pers_face2);
		
	
		
		rdoProg=(RadioButton)findViewById(R.id.sim_rdo_prog_number);
		rdoProg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Programmed mode: code 45 when MobileType is "1", otherwise 47; the SIM field is
				// prefilled with "42103" and the cursor is placed after those 5 characters, and
				// scanning is turned off.
				RuimServiceType=MobileType.equals("1")?"45":"47";
				txtSimId.setText("42103");
				txtSimId.setSelection(5);
				btnSimScan.setEnabled(false);
				// The cost is only looked up once a line type is known; "0" (set by doNew) or ""
				// means no balance reply has arrived yet.
				if(!MobileType.equals("")&& !MobileType.equals("0")){
					txtAmount.setText(DB.GetValueOfCode(RuimServiceType, "SALESSERVICECOST", false));
				}
			}
		});
		
		rdoSim=(RadioButton)findViewById(R.id.sim_rdo_ruim_number);
		rdoSim.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SIM mode: code 44 when MobileType is "1", otherwise 46; the field is cleared for
				// a scanned or typed id.
				RuimServiceType=MobileType.equals("1")?"44":"46";
				txtSimId.setText("");
				btnSimScan.setEnabled(true);
				if(!MobileType.equals("")&& !MobileType.equals("0")){
					txtAmount.setText(DB.GetValueOfCode(RuimServiceType, "SALESSERVICECOST", false));
				}
				
			}
		});

		txtSimId=(EditText)findViewById(R.id.sim_txt_sim_no);
		btnReset=(Button)findViewById(R.id.btn_reset);
		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a withdrawn record shown (status 3) the reset button deletes it, as its
				// label set by setButtonLabel says; otherwise it clears the form.
				if(AppStatus==3){
					delApp();
				}else {
					doNew();
					txtPhoneNo.requestFocus();
					}
				
			}
		});

		btnSubmit=(Button)findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled first so a second tap cannot send twice; each failure path below and in
				// post() enables it again.
				btnSubmit.setEnabled(false);
                try {
                    if (isCorrectDate()) {
                        // The leading minus gives a temporary id that UpdateApp later finds
                        // through its CAST(AppId AS INT)<0 condition and replaces with the
                        // server's id.
                        String appNo="-"+DBHelper.Rand();
                        if (saveApplication(appNo)) {
                            post();
                        }
                    }else {
                        btnSubmit.setEnabled(true);
                    }
                } catch (Exception e) {
                    btnSubmit.setEnabled(true);
                    // On a local failure nothing was sent, so there is nothing to withdraw.
                    btnFallBack.setEnabled(false);
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));
                }

			}
		});

		btnFallBack=(Button)findViewById(R.id.btn_fall_back);
		btnFallBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-enabled by the dialog's No button or by a failed Reject, not here.
				btnFallBack.setEnabled(false);
                try {
                    ConfirmFallBack();


                } catch (Exception e) {
                    btnFallBack.setEnabled(true);
                    WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));
                }

			}
		});

		// The gallery reports back through this static listener; tag is the value doGallery stored
		// in GalleryActivity.Tag, so 1 fills face 1 and any other value fills face 2.
		GalleryActivity.DoConfirm(new GalleryListener() {
			@Override
			public void DoSelect(boolean status, Object lisener, int tag, Uri uri) {
				if(status){

					if(tag==1){
						URI1=IR.Do(uri, tag, "file");
						}else{
							URI2=IR.Do(uri, tag, "file");
						}

                    // A null listener object makes loadimage clear the button instead of showing
                    // the picture.
                    loadimage(tag,lisener);
                }
                }
			});
		
		txtSubcriberName=(TextView)findViewById(R.id.txt_subscriber_name);
		loadButton=(ImageButton)findViewById(R.id.btn_load_contacts);loadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadContactActivity(txtTitle.getText().toString());
				
			}
		});
		// Runs before the text watchers are added, so clearing the fields here does not trigger a
		// balance query; it also sets MobileType to "0", which the radio handlers call equals on.
		doNew();
		btnFace1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The preview screen reads the bitmap from a static field rather than from the
				// intent.
				SIM_ImagePriview.IMAGE=getBitmap(btnFace1);
				SIM_ImagePriview.TITLE=ctx.getResources().getString(R.string.sim_image_priview_title);
				Intent st = new Intent(ctx, SIM_ImagePriview.class);
				ctx.startActivity(st);
				
			}
		});
		
		txtPhoneNo.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				if(text!=null && !text.equals("") && text.length()!=0){
					setLogo(text.toString());
					// The query fires only when the ninth digit is typed and the balance, with
					// commas removed, is at least 10; for example "1,250" parses as 1250 and
					// passes.
					if(text.length()==9){
						if(Double.parseDouble(WebAPIAsync.USERBAL.replace(",", ""))>=10){
							startQuery();
						}else{
							WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_fail));
						}
					}
				}else{
					// An empty field passes "" to setLogo, which then leaves the text alone.
					setLogo("");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				
			}
		});
		txtSimId.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				if(text!=null && !text.equals("") && text.length()!=0){
					if(rdoProg.isChecked()){
					// In programmed mode the id is cut to 15 characters; the setText call fires
					// this watcher again with exactly 15 characters, which stops the cut.
					if(text.toString().length()>15){ 
						String num=text.toString().substring(0, 15);
						txtSimId.setText(num);
						txtSimId.setSelection(num.length());
					  }
					 }
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				
			}
		});
		
		txtPhoneNo.requestFocus();
	}
	
	
	
	/**
	 * Keeps the number field limited to input that starts with 77. For example, typing "78" does
	 * not match "77" but starts with "7", so the text becomes "7" with the cursor after it; typing
	 * "5" clears the field. Each setText re-enters the phone watcher, which calls this again on
	 * the shorter text, where the checks pass.
	 */
	private void setLogo(String arg){
		if(arg.length()>=2){
			String phoneNo=arg.substring(0,2);
			if(!phoneNo.equals("77")){
				if(txtPhoneNo.getText().toString().startsWith("7")){
					txtPhoneNo.setText(arg.substring(0, 1));
					txtPhoneNo.setSelection(1);
				}else{
					txtPhoneNo.setText("");
				}
				
			}
		}else if(arg.length()>=1){
			String phoneNo=arg.substring(0,1);
			if(!phoneNo.equals("7")){
				txtPhoneNo.setText("");
			}
		}
		
	}
	
	
	/**
	 * Shows a wait dialog, registers the callback that fills the name and number from the chosen
	 * contact, then opens SearchActivity from a background thread once SearchActivity.ISDONE is
	 * set.
	 */
	private void loadContactActivity(String lblTitle) {
		StartWatingProgress(ctx.getResources().getString(R.string.act_loadin_id));
		SearchActivity.OnSelectedItem(new SelectItemListener() {
			@Override
			public void OnSelectedItem(ContactItem item) {
				String fullName=item.getContactName();
				// Strips spaces, dashes and brackets, then keeps the last 9 digits of an
				// international form; for example "+967 77-123 4567" becomes "+967771234567" and
				// then "771234567".
				String PhoneNo=item.getDefaultPhone().replace(" ", "").replace("-", "").replace("(","").replace(")", "");
				if(PhoneNo.startsWith("00967")||PhoneNo.startsWith("967")||PhoneNo.startsWith("+967")){
					PhoneNo=PhoneNo.substring(PhoneNo.length()-9,PhoneNo.length());
				}
				txtSubcriberName.setText(item.getContactName());
				// Setting the number fires the phone watcher, so a 9-digit result starts the
				// balance query like typed input.
				txtPhoneNo.setText(PhoneNo);
				
			}
		});
		new Thread(new Runnable() {
            public void run() {
            	// Polls every 10 ms until the search data is ready; the wait dialog stays up until
            	// then.
            	while(!SearchActivity.ISDONE) {
                    try {
                        Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                         }
                }
            	progress.dismiss();
            
                SearchActivity.TYPE=1;
                SearchActivity.TITLE=TITLE;
                SearchActivity.TYPE=2;
                // Filter patterns for the search: numbers starting with 77 in local, "+" and "00"
                // international forms.
                SearchActivity.FILTERVALUES=new String[]{"","77%","+96777%","0096777%"};
                Intent nextScreen = new Intent(ctx, SearchActivity.class);
                nextScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(nextScreen);
            }
        }).start();
		
		
	}

	/**
	 * Resets the form to a new application: fresh display id, SIM mode, no images, line type "0",
	 * status 0, submit enabled and withdrawal disabled.
	 */
	private void doNew() {
		txtSimId.setText("");
		txtPhoneNo.setText("");
		txtAppNo.setText(DBHelper.Rand());
		txtPersNo.setText("");
		txtAmount.setText("");
		rdoSim.setChecked(true);
		rdoProg.setChecked(false);
		btnFace1.setImageBitmap(null);
		btnFace2.setImageBitmap(null);
		btnSubmit.setEnabled(true);
		btnFallBack.setEnabled(false);
		MobileType="0";
		URI1=null;URI2=null;
		AppStatus=0;
		// AppStatus is already 0 here, so the labels switch back to the submit and new-account
		// texts.
		setButtonLabel();
	}


	@Override
	protected void onDestroy() {
		// The cursor exists only if the back/next buttons were used.
		if(c!=null){
			c.close();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
        		
	}
	/**
	 * The tag is passed through a static field and returned in the DoSelect callback registered in
	 * onCreate.
	 */
	private void doGallery(int tag){
		GalleryActivity.Tag=tag;
		Intent st = new Intent(ctx, GalleryActivity.class);
		st.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(st);
	}
	/**
	 * The request code is returned unchanged to onActivityResult, which uses it to choose the
	 * target field.
	 */
	private void Sacn(int tag){
		Intent intent = new Intent(getApplication(), CaptureActivity.class);
        startActivityForResult(intent, tag);
	}
	/**
     * 处理二维码扫描结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Code 111 comes from the SIM scan button; every other code is treated as the
    	// personal-number scan.
    	if(requestCode==111){
    	     if (data != null) {
        	        Bundle bundle = data.getExtras();
        	        if (bundle == null) {
        	            
        	            return;
        	        }
        	        // result_type 1 is taken as a successful decode; other results leave the field
        	        // unchanged.
        	        if (bundle.getInt("result_type") == 1) {
        	            String result = bundle.getString("result_string");
        	            txtSimId.setText(result);

        	        }
        	    }
    	}else{
    		// A null intent, for example when the scan screen is left without a result, changes
    		// nothing.
    		if (data != null) {
       	        Bundle bundle = data.getExtras();
       	        if (bundle == null) {
       	            
       	            return;
       	        }
       	        if (bundle.getInt("result_type") == 1) {
       	            String result = bundle.getString("result_string");
       	            txtPersNo.setText(result);

       	        }
       	    }
    		}
    }

    /**
     * Reloads the bitmap from the URI stored by the gallery callback; any load failure is
     * swallowed and leaves the button as it was.
     */
    private void loadimage(int tag,Object listener) {
        try {
        if(tag==1){
		if(listener!=null){
		Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(),URI1);
		btnFace1.setImageBitmap(bitmap);
		
		}else{
			btnFace1.setImageBitmap(null);
		}

    }else if(tag==2){
    	if(listener!=null){
        	Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(),URI2);
        	btnFace2.setImageBitmap(bitmap);
        }else{
        	btnFace2.setImageBitmap(null);
        	}
    	}
        
        }catch (Exception e) {
        	e.getMessage();
		}
	}
	/**
	 * The background thread only sleeps 1 ms and then posts the check to the main thread through a
	 * Handler built there, so the check runs after the current UI work (for example GetApplication
	 * filling the whole form) finishes and AppStatus already holds the loaded record's status.
	 */
	private void startQuery(){
		final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {

            	try {
                    Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                     }
            	handler.post(new Runnable(){   
                    public void run() { 
                    	
                    	if(isCorrectPhone()){
                    		// A loaded record with status above 1 does not trigger a new balance
                    		// query.
                    		if(AppStatus>1){
								return ;
                    		}
							try {
								if(txtPhoneNo.getText().toString().startsWith("77"))  {
									String parser=ctx.getResources().getString(R.string.smstext_parser);
									// The message is built with a "*SEQUNCE*" placeholder that
									// postQueryBalance replaces with a fresh sequence number just
									// before encryption.
									String	Message=WebAPIAsync.USERPWD+parser+"*SEQUNCE*"+parser+
											txtPhoneNo.getText().toString()+parser+"005"+parser+"0"+parser+Crypto.getDeviceESN(ctx)+parser+MobileType+parser+"0";
									StartWatingProgress(ctx.getResources().getString(R.string.act_sending_id));
									postQueryBalance(WebAPIAsync.USERID,Message);
								}
							} catch (Exception e) {
								WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
								e.printStackTrace();
								}
                    		
                   	
                    	}
                    }
                });
            }
        }).start();
		
		
	}
	@SuppressWarnings("static-access")
	private void StartWatingProgress(String lblTitle){
		// The dialog theme id is read from a string resource and parsed as an int, so that
		// resource must hold a number.
		progress = new ProgressDialog(ctx,Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
		progress.setTitle(lblTitle);
		progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
		progress.setCancelable(false);
		progress.show();
	}
	
	

	/**
	 * Accepts exactly 9 characters starting with "77", except "777777777"; for example "771234567"
	 * passes and "781234567" or "77123" show the wrong-phone alert and return false. The keyboard
	 * is hidden first in every case.
	 */
	private boolean isCorrectPhone(){
		WebAPIAsync.HideSoftKeyboard(SIM_MissedActivity.this);
		String number=txtPhoneNo.getText().toString();
		if (!(number.isEmpty()) && !number.trim().equals("")){
			if(number.length()!=9){
				WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
				return false;
				}
			if(number.substring(0, 2).equals("77")&&!number.equals("777777777")){
				return true;
				}else{
					WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
					return false;
					}
			
			}else{
				WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_phone), ctx.getResources().getString(R.string.act_warning));
				return false;
				}
		}

	/**
	 * Sends a QueryBalance request through WebAPIAsync with this activity as listener, so the
	 * reply arrives in OnWebPostResult below.
	 */
	public void postQueryBalance(String UserId,String UserToken){ 
		String[] params = new String[3];
		params[0] = "QueryBalance";
		params[1] = "UserID"+";"+UserId;
		// The sequence number is drawn here at send time, not when the message was assembled.
		UserToken=UserToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ()));
		String tmpToken="";
		try {
			tmpToken = Crypto.Encrypt(UserToken, WebAPIAsync.ENCKEY);
			params[2] = "UserToken"+";"+tmpToken;
			postAsync = new WebAPIAsync(this);
			WebAPIAsync.CONTEXT = ctx;
			postAsync.PostMethod= params[0];
			postAsync.execute(params);
		} catch (Exception e) {
			e.printStackTrace();
			WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
		}
	}
	@Override
	public void OnWebPostResult(String action, String result) {
		dismiss();
		String parser=ctx.getResources().getString(R.string.smstext_parser);
		String	MSGHEADER=ctx.getResources().getString(R.string.act_serv_pstpid);
		String MSGRESULT=ctx.getResources().getString(R.string.act_serv_prepid);
		dismiss();

		// The reply is split on the same separator used to build requests; values[0] is the
		// status, and on OK or HOLD values[2] carries the line type.
		String[] values=result.split(parser);
		String phoneAction="QueryBalanceResponse".toUpperCase();
            if(values[0].toUpperCase().equals("OK")||values[0].toUpperCase().equals("HOLD")){

                if(action.toUpperCase().equals(phoneAction)) {

                    // Recomputes the service code with the new line type, e.g. MobileType "2" in
                    // programmed mode gives "47", and shows its cost.
                    MobileType = values[2];
                    if (MobileType.equals("1")) {
                        RuimServiceType = rdoSim.isChecked() ? "44" : "45";
                    } else {
                        RuimServiceType = rdoSim.isChecked() ? "46" : "47";
                    }
                    txtAmount.setText(DB.GetValueOfCode(RuimServiceType, "SALESSERVICECOST", false));

                }
            }else{
                // On failure a reply with at least three parts shows "(code): message"; a shorter
                // one is shown raw.
                if(values.length>=3){
                    WebAPIAsync.showAlertDialog(ctx, "("+values[1]+"): "+values[2], ctx.getResources().getString(R.string.act_fail));
                }else{
                    WebAPIAsync.showAlertDialog(ctx, result, ctx.getResources().getString(R.string.act_fail));
                }
            }
	
	}

	@Override
	public void OnWebPostFail() {
		// Only closes the wait dialog; no alert is shown for a failed balance query.
		dismiss();
	}
	@Override
	public void OnWebPostSent(String mesgId) {
	
	}
	
	/**
	 * Tolerates being called before any dialog was created and after the dialog was already
	 * dismissed.
	 */
	private void dismiss(){
		if(progress!=null){
			progress.dismiss();
		}
	}




	/**
	 * Posts the application as form parameters through WebAPIAsync to App.iService; on OK it
	 * stores the row under the returned id values[1], takes the new balance from values[2] and
	 * starts a background sync.
	 */
	public void post_old(){
		StartWatingProgress(ctx.getResources().getString(R.string.act_sending_id));
		String Parser=ctx.getResources().getString(R.string.smstext_parser);
		String fullMessage = WebAPIAsync.USERPWD+Parser+String.valueOf(WebAPIAsync.SEQ())+Parser+"DoSales"+Parser+Crypto.getDeviceESN(ctx);
		String operationMessage=RuimServiceType+Parser+txtPhoneNo.getText().toString()+Parser+
				 txtSimId.getText().toString()+Parser+txtPersNo.getText().toString();
		
		final String[] params = new String[4];
		 params[0] = App.iService;
	     params[1] = "UserID"+";"+WebAPIAsync.USERID;
	     try {
	    	 params[2] = "UserToken"+";"+Crypto.Encrypt(fullMessage,WebAPIAsync.ENCKEY);
	     	 params[3] = "OperationToken" + ";" + Crypto.Encrypt(operationMessage,WebAPIAsync.ENCKEY);
			WebAPIAsync  postAsync =new WebAPIAsync(new WebListener() {

				@Override
				public void OnWebPostSent(String mesgId) {

				}
		     
		     @Override
		     public void OnWebPostResult(String msgType, String result) {

					String Parser=ctx.getResources().getString(R.string.smstext_parser);
					String[] values=result.split(Parser);
				if(values[0].toUpperCase().equals("OK")||values[0].toUpperCase().equals("HOLD")){
					// Commas are removed before storing, so the balance is later parsed as a plain
					// number.
					WebAPIAsync.USERBAL=values[2].replace(",", "");
					MainActivity.setUserbal();
					BaseActivity.setUserbal();
					txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL+")");
					try {
						saveApplication(values[1]);
						DoUpload();
					} catch (IOException e) {
						dismiss();
						e.printStackTrace();
					}
				}else{
					dismiss();
					btnSubmit.setEnabled(true);
					if(values.length>=3){
						WebAPIAsync.showAlertDialog(ctx, "("+values[1]+"): "+values[2], ctx.getResources().getString(R.string.act_warning));
					}else{
						WebAPIAsync.showAlertDialog(ctx,ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));
					}
					// DESEQ is called only when the failure message mentions a connection reset.
					if(values.length>=3 && values[2].toUpperCase().contains("ECONNRESET")){
						WebAPIAsync.DESEQ();
					}
					}
		     
		     }
				@Override
				public void OnWebPostFail() {
					dismiss();

					WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
				}
				
		     });
			postAsync.PostMethod= params[0];
			postAsync.execute(params);
		} catch (Exception e) {
			e.printStackTrace();
			WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
		}
	
		
	}
	/**
	 * Runs DataHelper's sync on a new thread so the screen is not blocked; its result is not
	 * reported back here.
	 */
	private void DoUpload(){

		final DataHelper DH=new DataHelper(ctx);

		new Thread() {
			public void run() {
				DH.DoSync();
			}
		}.start();
	}

	/**
	 * Deletes only a withdrawn record (status 3) with a non-empty number, and resets the form only
	 * if the database delete succeeds.
	 */
	private void delApp(){
		String appId=txtAppNo.getText().toString();
		if(AppStatus==3 && !appId.equals("")){
            if(DB.DeleteSimApp(appId)){
                doNew();
                txtPhoneNo.requestFocus();
                }
            }
	}
	/**
	 * Deletes the shown row first when it is withdrawn, so a resubmission replaces it instead of
	 * leaving a copy; the form itself stays as it is. values is a field reused across calls, and
	 * every key is overwritten here.
	 */
	public boolean saveApplication(String appId) throws IOException{
        if(AppStatus==3) DB.DeleteSimApp(txtAppNo.getText().toString());
        values.put("AppId", appId);
		values.put("OurOID",appId);
		values.put("LineType",MobileType);
		values.put("MobileNo",txtPhoneNo.getText().toString());
		if(MobileType.equals("1")){
			values.put("AppType", rdoSim.isChecked() ? "44" : "45");
			}else{
				values.put("AppType", rdoSim.isChecked() ? "46" : "47");
				}
		values.put("SIMId",txtSimId.getText().toString());
        // URI1 must be non-null here; isCorrectDate rejects the form earlier when it is.
        if(URI2!=null) {
			values.put("PersIMG1", URI1.toString()+"#"+URI2.toString());
		}else{
			values.put("PersIMG1", URI1.toString());
		}
		// Stored with status 1 and transaction type 3; the status column is what GetApplication
		// later switches on.
		values.put("AppStatus",Integer.valueOf(1));
		values.put("TransType",Integer.valueOf(3));
		values.put("PersNo",txtPersNo.getText().toString());
		
		
		// Closes any wait dialog before the database write and the toast.
		dismiss();	

		boolean val=DB.SaveNewSim(values);
		if(val){
			// Showing the saved id is what lets UpdateApp find this row by OurOID after the server
			// replies.
			txtAppNo.setText(appId);
			Toast.makeText(this, "Successfully", Toast.LENGTH_SHORT).show();
			return true;
		}
			Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show();
			
			return false;
    }

	/**
	 * Moves the cursor forward one row and fills the form from it. On the first call c is null, so
	 * rows with status 3 are queried and the method calls itself once to show the first row. At
	 * the last row moveToNext returns false and the form is left as it is.
	 */
	public void GetApplication(){
		if(c!=null){
			if(c.moveToNext()){
		    	try{
					// Image URIs were stored joined by '#', so one or two parts come back; with
					// one part the second face is cleared.
					String imgs[]=c.getString(c.getColumnIndex("PersIMG1")).split("#");
		    
                    URI1=Uri.parse(imgs[0]);
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(),URI1);
                    btnFace1.setImageBitmap(bitmap);

                    if(imgs.length>1) {
                        URI2 = Uri.parse(imgs[1]);
                        Bitmap bitmap2 = MediaStore.Images.Media.getBitmap(this.getContentResolver(), URI2);
                        btnFace2.setImageBitmap(bitmap2);
                    }else{
                        URI2=null;
                        btnFace2.setImageBitmap(null);
                    }
		    	txtAppNo.setText(c.getString(c.getColumnIndex("AppId")));
		    	RuimServiceType = c.getString(c.getColumnIndex("AppType"));
		    	// Codes 44 and 46 select SIM mode; 45, 47 and any other value select programmed
		    	// mode. The clicks handlers are not run, so RuimServiceType keeps the stored code.
		    	switch (c.getString(c.getColumnIndex("AppType"))){
		    	case "44":
		    		rdoProg.setChecked(false);
		        	rdoSim.setChecked(true);
		    		break;
				case "45":
					rdoProg.setChecked(true);
					rdoSim.setChecked(false);
					break;
		    	case "46":
		    		rdoProg.setChecked(false);
		        	rdoSim.setChecked(true);
		    		break;
				case "47":
					rdoProg.setChecked(true);
					rdoSim.setChecked(false);
					break;
		    	default:
		    		rdoProg.setChecked(true);
		        	rdoSim.setChecked(false);
		    		break;
		    	}
					txtPhoneNo.setText(c.getString(c.getColumnIndex("MobileNo")));
					MobileType = c.getString(c.getColumnIndex("LineType"));
					String PersNo = c.getString(c.getColumnIndex("PersNo"));
					txtPersNo.setText(PersNo);
					String SIMId = c.getString(c.getColumnIndex("SIMId"));
					txtSimId.setText(SIMId);
					AppStatus = c.getInt(c.getColumnIndex("AppStatus"));

					// Statuses 1 and 2 allow only withdrawal; 3 and 4 allow resubmission, and 3
					// also relabels the buttons for resubmit and delete.
					switch (AppStatus) {
						case 1:
							btnSubmit.setEnabled(false);
							btnFallBack.setEnabled(true);
							break;
						case 2:
							btnSubmit.setEnabled(false);
							btnFallBack.setEnabled(true);
							break;
						case 3:
							btnSubmit.setEnabled(true);
							btnFallBack.setEnabled(false);
							setButtonLabel();
							break;
						case 4:
							btnSubmit.setEnabled(true);
							btnFallBack.setEnabled(false);
							break;
						default:
							break;
					}
		    	}catch (Exception e)
                {
                // Any failure reading a row, including a missing image, is shown as a toast and
                // may leave the form partly filled.
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
		    	
			}
		
		}else{
			c=DB.GetSimAppByStatus("3","3");
			if(c!=null){
				GetApplication();
			}
			}
		
	}
	public void BakApplication(){
		// Moves one row back and fills the form the same way GetApplication does; before
		// GetApplication has opened the cursor, c is null and nothing happens.
		if(c!=null &&  c.moveToPrevious()){
		try{
			String imgs[]=c.getString(c.getColumnIndex("PersIMG1")).split("#");

			URI1=Uri.parse(imgs[0]);
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(),URI1);
			btnFace1.setImageBitmap(bitmap);

			if(imgs.length>1) {
				URI2 = Uri.parse(imgs[1]);
				Bitmap bitmap2 = MediaStore.Images.Media.getBitmap(this.getContentResolver(), URI2);
				btnFace2.setImageBitmap(bitmap2);
			}else{
				URI2=null;
				btnFace2.setImageBitmap(null);
			}

			txtAppNo.setText(c.getString(c.getColumnIndex("AppId")));
			RuimServiceType = c.getString(c.getColumnIndex("AppType"));

		switch (c.getString(c.getColumnIndex("AppType"))){
		    	case "44":
		    		rdoProg.setChecked(false);
		        	rdoSim.setChecked(true);
		    		break;
				case "45":
					rdoProg.setChecked(true);
					rdoSim.setChecked(false);
					break;
		    	case "46":
		    		rdoProg.setChecked(false);
		        	rdoSim.setChecked(true);
		    		break;
				case "47":
					rdoProg.setChecked(true);
					rdoSim.setChecked(false);
					break;
		    	default:
		    		rdoProg.setChecked(true);
		        	rdoSim.setChecked(false);
		    		break;
		    	}

		    	txtPhoneNo.setText(c.getString(c.getColumnIndex("MobileNo")));
		    	MobileType=c.getString(c.getColumnIndex("LineType"));
				String PersNo=c.getString(c.getColumnIndex("PersNo"));
		    	txtPersNo.setText(PersNo);
		    	String SIMId=c.getString(c.getColumnIndex("SIMId"));	
		    	txtSimId.setText(SIMId);
				AppStatus=c.getInt(c.getColumnIndex("AppStatus"));

				switch (AppStatus){
			case 1:
				btnSubmit.setEnabled(false);
				btnFallBack.setEnabled(true);
				break;
			case 2:
				btnSubmit.setEnabled(false);
				btnFallBack.setEnabled(true);
				break;
			case 3:
				btnSubmit.setEnabled(true);
				btnFallBack.setEnabled(false);
				setButtonLabel();
				break;
			case 4:
				btnSubmit.setEnabled(true);
				btnFallBack.setEnabled(false);
			break;
			default:
				break;
		    	}

		    	}catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
		    	 
					
			}
	}

	/**
	 * Status 3 shows the resubmit and delete labels; any other status shows the submit and new
	 * labels. The tags mirror this as "3" or "1".
	 */
	private void setButtonLabel(){
		if(AppStatus==3){
			btnSubmit.setText(ctx.getResources().getString(R.string.sim_submit_agine));
			btnReset.setText(ctx.getResources().getString(R.string.sim_delete));
			btnSubmit.setTag("3");
			btnReset.setTag("3");
		}else{
			btnSubmit.setTag("1");
			btnReset.setTag("1");
			btnSubmit.setText(ctx.getResources().getString(R.string.sim_submit));
			btnReset.setText(ctx.getResources().getString(R.string.new_account));
		}
	}



/**
 * Compresses the face 1 bitmap to PNG only to prove an image is present; null means no drawable or
 * a drawable that is not a BitmapDrawable.
 */
private byte[] getImage(ImageButton btn) {
	
				Drawable drawable = btn.getDrawable();
				if (drawable != null){
			    try {
			        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap(); 
			        ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
			        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos); 
			        return bos.toByteArray();
			    } catch(Exception e) {
			    	return null;
			    }
			}else{
			    return null;
			}
	}

	/**
	 * Checks in order: a face 1 image, a phone number, a SIM id of 20 characters in SIM mode or 15
	 * in programmed mode, a personal number and URI1. It then fills RuimServiceType if still null
	 * and compares the service cost with the balance; the first failing check shows its alert and
	 * returns false.
	 */
	private boolean isCorrectDate(){
			if(getImage(btnFace1)==null){
				WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_imgs), ctx.getResources().getString(R.string.act_error));
				return false ;
				}
			if(txtPhoneNo.getText().toString().equals("")){
				WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_mobile_no), ctx.getResources().getString(R.string.act_error));
				return false ;
			}
				if (rdoSim.isChecked()) {
					if (txtSimId.getText().toString().length() != 20) {
						WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_simno), ctx.getResources().getString(R.string.act_error));
						return false;
					}
				}else if (txtSimId.getText().toString().length() != 15) {
					WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_simno), ctx.getResources().getString(R.string.act_error));
					return false;
				}

			if(txtPersNo.getText().toString().equals("")){
				WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_persno), ctx.getResources().getString(R.string.act_error));
				return false ;
			}
			if(URI1==null){
				 WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sim_wrong_imgs), ctx.getResources().getString(R.string.act_error));
					return false ;
			}
			// RuimServiceType is null only if no radio click and no balance reply has set it; it
			// is derived here the same way as in OnWebPostResult.
			if(RuimServiceType==null){
				if(MobileType.equals("1")){
					RuimServiceType=rdoSim.isChecked() ? "44" : "45";
				}else{
					RuimServiceType=rdoSim.isChecked() ? "46" : "47";
				}
			}
		// For example a cost of "500" against a balance of "1,200" compares 500 with 1200 and
		// passes; a cost above the balance blocks submission.
		if(Double.parseDouble(DB.GetValueOfCode(RuimServiceType, "SALESSERVICECOST", true))> Double.parseDouble(WebAPIAsync.USERBAL.replace(",", ""))){
			WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_wrong_balance), ctx.getResources().getString(R.string.act_error));
			return false ;
		}
		return true ;
	}
	/**
	 * Returns the bitmap shown on the button for the preview screen, or null when the button has
	 * no BitmapDrawable.
	 */
	private Bitmap getBitmap(ImageButton btn) {
		
		Drawable drawable = btn.getDrawable();
		if (drawable != null){
	    try {
	        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap(); 
	       
	        return bitmap;
	    } catch(Exception e) {
	    	return null;
	    }
	}else{
	    return null;
	}
}

	/**
	 * Asks for confirmation before withdrawal; Yes sends the withdrawal through Reject, and No
	 * re-enables the withdrawal button that the click handler disabled.
	 */
	private void ConfirmFallBack(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
		alertDialog.setTitle(ctx.getResources().getString(R.string.Warning));
		alertDialog.setMessage("هل تريد بالتأكيد سحب الطلب\nسوف يتم إلغاء العملية من النظام");
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.setPositiveButton(ctx.getResources().getString(R.string.act_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Reject();
					}
				});
		alertDialog.setNegativeButton(ctx.getResources().getString(R.string.act_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						btnFallBack.setEnabled(true);
					}
				});
		alertDialog.create().show();

	}

	/**
	 * Builds the request as JSON {"model":{...}} with the encrypted user and operation tokens, the
	 * company id and the base64 images, and posts it through WebSet as DoRequestOperation. On OK
	 * or HOLD, values[2] becomes the new balance and values[1] the server id given to UpdateApp;
	 * on failure submit is re-enabled and withdrawal disabled.
	 */
	public  void post(){
        StartWatingProgress(ctx.getResources().getString(R.string.act_sending_id));

        String Parser=ctx.getResources().getString(R.string.smstext_parser);
        String fullMessage = WebAPIAsync.USERPWD+Parser+String.valueOf(WebAPIAsync.SEQ())+Parser+"DoSales"+Parser+Crypto.getDeviceESN(ctx);
        // Operation token fields in order: service code, phone number, SIM id, personal number.
        String operationMessage=RuimServiceType+Parser+txtPhoneNo.getText().toString()+Parser+
                txtSimId.getText().toString()+Parser+txtPersNo.getText().toString();

        String[] images=getImageArray() ;

        try {
            String[] params = new String[2];
            // One or two base64 strings, depending on whether a second image was chosen.
            JSONArray images2 = new JSONArray(Arrays.asList(images));
            JSONObject param = new JSONObject();

            param.put("UserID", WebAPIAsync.USERID);
            param.put("UserToken", Crypto.Encrypt(fullMessage, WebAPIAsync.ENCKEY));
            param.put("OperationToken", Crypto.Encrypt(operationMessage, WebAPIAsync.ENCKEY));
            // The AppId key carries the company id, not the application number; the application
            // number travels only in Reject's operation token.
            param.put("AppId", WebAPIAsync.COMPANYID);
            param.put("Images", images2);

            JSONObject model = new JSONObject();
            model.put("model", param);
            params[0] = "DoRequestOperation";
            params[1] = model.toString();

            try {
                new WebSet(ctx, new WebSetListener() {

                    @Override
                    public void OnWebPostResult(String msgType, String result) {
                        dismiss();

                        String Parser = ctx.getResources().getString(R.string.smstext_parser);
                        String[] values = result.split(Parser);
                        if (values[0].toUpperCase().equals("OK") || values[0].toUpperCase().equals("HOLD")) {
                            WebAPIAsync.USERBAL = values[2].replace(",", "");
                            MainActivity.setUserbal();
                            BaseActivity.setUserbal();
                            txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");

                            btnFallBack.setEnabled(true);
                            try {
                                // UpdateApp reads the temporary id still shown in txtAppNo, so it
                                // must run before anything else changes that field.
                                UpdateApp(values[1]);
                                AppStatus = 1;
                                setButtonLabel();

                            } catch (Exception e) {
                                dismiss();
                                e.printStackTrace();
                            }
                        } else {
                            // A refused request leaves nothing to withdraw, so only resubmission
                            // is offered.
                            btnFallBack.setEnabled(false);
                            btnSubmit.setEnabled(true);
                            if (values.length >= 3) {
                                WebAPIAsync.showAlertDialog(ctx, "(" + values[1] + "): " + values[2], ctx.getResources().getString(R.string.act_warning));
                            } else {
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));

                            }
                            if (values.length >= 3 && values[2].toUpperCase().contains("ECONNRESET")) {
                                WebAPIAsync.DESEQ();
                            }
                        }

                    }
                    @Override
                    public void OnWebPostFail() {
                        dismiss();
                        btnFallBack.setEnabled(false);
                        btnSubmit.setEnabled(true);
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                    }

                    @Override
                    public void OnLoad(boolean status, String msgError) {
                    }

                    @Override
                    public void OnConfirm(boolean status, String msgError) {
                    }

                    @Override
                    public void OnWebPostSent(String mesgId) {
                    }
                }).execute(params);
            } catch (Exception e) {
                btnFallBack.setEnabled(false);
                btnSubmit.setEnabled(true);
                e.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        } catch (Exception e) {
            btnFallBack.setEnabled(false);
            btnSubmit.setEnabled(true);
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }


    }
	private boolean UpdateApp(String appId){
		// the temporary id shown before the server id replaces it identifies the local row
		String ourOid=txtAppNo.getText().toString();
		txtAppNo.setText(appId);
		// Single quotes are doubled before being placed in the SQL text; the AppId<0 condition
		// limits the update to a row still holding its temporary id, so a row already renamed is
		// not touched again.
		String sql="UPDATE NEW_SIM SET AppId='"+appId.replace("'", "''")+"' WHERE OurOID='"+ourOid.replace("'", "''")+"' AND CAST(AppId AS INT)<0";
		if(DB.UpdateApp(sql)){
		WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_do_app_success), ctx.getResources().getString(R.string.act_succes));
		return  true;
}
		return false;
		}
	/**
	 * Sends a RejectSales request whose operation token is the encrypted number shown in txtAppNo,
	 * so the server id must be on screen. On OK the local row and AppStatus become 3 and the
	 * buttons switch to resubmit and delete.
	 */
	public  void Reject(){
        StartWatingProgress(ctx.getResources().getString(R.string.act_sending_id));

        String Parser=ctx.getResources().getString(R.string.smstext_parser);
        String fullMessage = WebAPIAsync.USERPWD+Parser+String.valueOf(WebAPIAsync.SEQ())+Parser+"RejectSales"+Parser+Crypto.getDeviceESN(ctx);

        try {
            String[] params = new String[2];
            JSONObject param = new JSONObject();

            param.put("UserID", WebAPIAsync.USERID);
            param.put("UserToken", Crypto.Encrypt(fullMessage, WebAPIAsync.ENCKEY));
            param.put("OperationToken", Crypto.Encrypt(txtAppNo.getText().toString(), WebAPIAsync.ENCKEY));
            param.put("AppId", WebAPIAsync.COMPANYID);

            JSONObject model = new JSONObject();
            model.put("model", param);
            params[0] = "DoRequestOperation";
            params[1] = model.toString();

            try {
                new WebSet(ctx, new WebSetListener() {

                    @Override
                    public void OnWebPostResult(String msgType, String result) {
                        dismiss();

                        String Parser = ctx.getResources().getString(R.string.smstext_parser);
                        String[] values = result.split(Parser);
                        if (values[0].toUpperCase().equals("OK") || values[0].toUpperCase().equals("HOLD")) {
                            WebAPIAsync.USERBAL = values[2].replace(",", "");
                            MainActivity.setUserbal();
                            BaseActivity.setUserbal();
                            txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");

                            btnFallBack.setEnabled(true);
                            try {
                                btnSubmit.setEnabled(true);
                                btnFallBack.setEnabled(false);
                                // Marks the local row as withdrawn so it appears in the cursor
                                // that GetApplication opens.
                                DB.UpdateSimApp(txtAppNo.getText().toString(), "3");
                                AppStatus = 3;
                                setButtonLabel();
                                WebAPIAsync.showAlertDialog(ctx,"تم سحب الطلب",ctx.getResources().getString(R.string.act_succes));

                            } catch (Exception e) {
                                dismiss();
                                e.printStackTrace();
                            }
                        } else {
                            // A failed withdrawal keeps the request active: withdrawal stays
                            // available and resubmission stays blocked.
                            btnFallBack.setEnabled(true);
                            btnSubmit.setEnabled(false);
                            if (values.length >= 3) {
                                WebAPIAsync.showAlertDialog(ctx, "(" + values[1] + "): " + values[2], ctx.getResources().getString(R.string.act_warning));
                            } else {
                                WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.fail_proc), ctx.getResources().getString(R.string.act_fail));

                            }
                            if (values.length >= 3 && values[2].toUpperCase().contains("ECONNRESET")) {
                                WebAPIAsync.DESEQ();
                            }
                        }

                    }
                    @Override
                    public void OnWebPostFail() {
                        dismiss();
                        btnFallBack.setEnabled(true);
                        btnSubmit.setEnabled(false);
                        WebAPIAsync.showAlertDialog(ctx, ctx.getResources().getString(R.string.act_sendsmsfail), ctx.getResources().getString(R.string.act_fail));
                    }

                    @Override
                    public void OnLoad(boolean status, String msgError) {
                    }

                    @Override
                    public void OnConfirm(boolean status, String msgError) {
                    }

                    @Override
                    public void OnWebPostSent(String mesgId) {
                    }
                }).execute(params);
            } catch (Exception e) {
                e.printStackTrace();
                WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
            }
        } catch (Exception e) {
            e.printStackTrace();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }


    }

	/**
	 * Returns two base64 strings when both images exist, otherwise one built from URI1 alone; URI1
	 * has already been checked by isCorrectDate before post() calls this.
	 */
	private String[] getImageArray(){
		String [] imgs=null;
		if(URI1!=null && URI2!=null) {
			imgs=new String[2];
			imgs[0] = DataHelper.getBase64FromImage(URI1, ctx);
			imgs[1] = DataHelper.getBase64FromImage(URI2, ctx);
		}else{
			imgs=new String[1];
			imgs[0] = DataHelper.getBase64FromImage(URI1, ctx);
		}
		return imgs;
	}
	}

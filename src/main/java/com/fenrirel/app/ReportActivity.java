/*
 * Shows a report menu whose buttons send encrypted report queries through WebAPIAsync and open the
 * returned HTML in RepViewerActivity. The total-report button posts straight away. The
 * detailed-report button first opens PickerActivity, and a listener registered in onCreate
 * receives the chosen date and codes. Each post first calls StartWatingProgress to create the
 * shared progress dialog, which OnWebPostResult or OnWebPostFail later dismisses. The static ctx,
 * set in onCreate, supplies resources and the device ESN to every request builder.
 */
package com.fenrirel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;

/**
 * Registers itself as the WebListener of each WebAPIAsync it creates, so responses come back to
 * OnWebPostResult or OnWebPostFail.
 */
public class ReportActivity extends BaseActivity implements WebListener  {
	private String iTitle;
	private TextView txtTitle;
	ProgressDialog progress;
	/**
	 * Static, so it points at the most recently created instance of this activity.
	 */
	public static Context ctx;
	public static String TITLE; 
	private String FileName;  
	private String QuiryDate;
	private WebAPIAsync postAsync;
	
	@Override
	public void onStop() {
		super.onStop();
		isActive = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		ctx = this;
		WebAPIAsync.loadLocale(ctx);
		Intent intent = getIntent();
    	// finish() does not return early, so the rest of the setup still runs when EXIT is set.
    	if(intent.getBooleanExtra("EXIT", false)){
    		finish();
     	}
		txtTitle = (TextView) toolbar.findViewById(R.id.title_text); 
		txtTitle.setText(TITLE);
		final ImageButton btn2 = (ImageButton)toolbar.findViewById(R.id.btn_back);
		btn2.setOnClickListener(new View.OnClickListener() { 
        	
        	@Override
            public void onClick(View v) {
        			finish(); 
            		
            }
        });
		final Button btnRep1 =(Button) findViewById(R.id.btn_total_rep);
		btnRep1.setOnClickListener(new View.OnClickListener() { 
        	
        	@Override
            public void onClick(View v) {
        		// The pressed button's caption becomes the viewer title that OnWebPostResult
        		// passes on.
        		FileName = btnRep1.getText().toString();
        		iTitle = btnRep1.getText().toString();
        		postQueryTotalStatment(WebAPIAsync.USERID);
            		
            }
        });
		final Button btnRep2 =(Button) findViewById(R.id.btn_detail_rep);
		btnRep2.setOnClickListener(new View.OnClickListener() { 
        	
        	@Override
            public void onClick(View v) { 
        		FileName = btnRep2.getText().toString(); 
        		iTitle = btnRep2.getText().toString(); 
         		// The picker is launched from a runnable posted to txtBalance, which runs it on
         		// that view's message queue after the click handler returns.
         		txtBalance.post(new Runnable() { 
    			
    			@Override
    			public void run() {
    				loadDatePicker();
    			}
    		});
            }
           
        });
		
		// The listener is handed to PickerActivity here; a date picked later leads to the detailed
		// query, and cancelling does nothing.
		PickerActivity.DateSelected(new Pickeristener() {
			
			@Override 
			public void DidCancel() {
				
			}
			
			@Override
			public void DateSelected(boolean isSelected, String Date, String Op1_Code,String Op2_Code,String Op3_Code,String Op4_Code,String Op5_Code) {
				if(isSelected)
				{
					QuiryDate = Date;
					postQueryDetailedStatment(WebAPIAsync.USERID,Date,Op1_Code,Op2_Code,Op3_Code,Op4_Code,Op5_Code);
				}
			}
		});
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void OnWebPostSent(String PostMethod) { 
		 
		
	} 



	@Override
	public void OnWebPostFail() { 
	     progress.dismiss();
	     Toast.makeText(ctx, ctx.getResources()
         		.getString(R.string.act_smssendfail), Toast.LENGTH_LONG).show();
	}

	public  void postQueryTotalStatment(String UserID)  { 
		StartWatingProgress();
		String smsParser = ctx.getResources().getString(R.string.smstext_parser);
		
		// Fields are joined with the smstext_parser string: password, sequence number from SEQ(),
		// then device ESN.
		String userToken = WebAPIAsync.USERPWD + smsParser
				+ String.valueOf(WebAPIAsync.SEQ()) + smsParser + Crypto.getDeviceESN(ctx);
		
		 
		 String Post = "QueryStatment";
		
		 String SMSSTR = "UserID;" + UserID; 
		 // Any exception from encryption or from starting the task dismisses the dialog that was
		 // just opened and shows the message as an alert.
		 try {
			  String    userTOKEN  = "UserToken;"
						+ Crypto.Encrypt(userToken, WebAPIAsync.ENCKEY);
		      // WebAPIAsync receives the method name first and then the prefixed name;value pairs.
		      String[] SMSTOKEN = new String[] { Post, SMSSTR, userTOKEN }; 

			   postAsync = new WebAPIAsync(this);
	           postAsync.PostMethod = Post; 
		       postAsync.execute(SMSTOKEN);
		 
		 } catch (Exception e) {
			e.printStackTrace();  
			progress.dismiss();
			WebAPIAsync.showAlertDialog(ctx, e.getMessage() ,
        			ctx.getResources().getString(R.string.act_warning));
			
		}
	}
	/**
	 * Builds the same request as the total query, but the user token also carries the date and
	 * four codes, with the ESN before the fourth code.
	 */
	public  void postQueryDetailedStatment1(String UserID,String Date,String Op1_Code,String Op2_Code,String Op3_Code,String Op4_Code)  { 
		StartWatingProgress();
		String smsParser = ctx.getResources().getString(R.string.smstext_parser);
		
		 String userToken = WebAPIAsync.USERPWD + smsParser
				+ String.valueOf(WebAPIAsync.SEQ()) + smsParser + Date 
				+ smsParser + Op1_Code + smsParser + Op2_Code + smsParser + Op3_Code + smsParser 
				+ Crypto.getDeviceESN(ctx) + smsParser + Op4_Code;
		 String Post = "QueryDetailedReport";
		
		 String SMSSTR = "UserID;" + UserID; 
		 try {
			  String    userTOKEN  =   "UserToken;"
						+ Crypto.Encrypt(userToken, WebAPIAsync.ENCKEY);
		      String[] SMSTOKEN = new String[] { Post, SMSSTR, userTOKEN }; 

			   postAsync = new WebAPIAsync(this);
	           postAsync.PostMethod = Post; 
		       postAsync.execute(SMSTOKEN);
		 
		 } catch (Exception e) {
			e.printStackTrace();  
			progress.dismiss();
			WebAPIAsync.showAlertDialog(ctx, e.getMessage() ,
        			ctx.getResources().getString(R.string.act_warning));
			
		}
	}
	
public  void postQueryDetailedStatment(String UserID,String Date,String Op1_Code,String Op2_Code,String Op3_Code,String Op4_Code,String Op5_Code)  { 
		StartWatingProgress();
		String smsParser = ctx.getResources().getString(R.string.smstext_parser);
		
		// The operation token's field order differs from the parameter order: user, date, Op4,
		// Op3, Op5, Op1, then Op2.
		String operation_Token = UserID + smsParser  
				+ Date + smsParser + Op4_Code + smsParser + Op3_Code + smsParser + Op5_Code + smsParser
				+ Op1_Code + smsParser + Op2_Code;   
		
		  
		
		 // The *SEQUNCE* marker is replaced inside the try block with the current SEQ() value
		 // before encryption.
		 String userToken = WebAPIAsync.USERPWD + smsParser
				+ "*SEQUNCE*" + smsParser + "TRSearch" + smsParser +Crypto.getDeviceESN(ctx) ;
		
		 // The method name comes from App.iService, and OnWebPostResult matches its reply as
		 // App.iService plus "Response".
		 String Post = App.iService;
		   
		 try {
			      // The UserID field reads WebAPIAsync.USERID rather than the parameter, while the
			      // operation token uses the parameter.
			      String SMSSTR = "UserID;" + WebAPIAsync.USERID;
			      String String2 =  userToken.replace("*SEQUNCE*", String.valueOf(WebAPIAsync.SEQ())); 
				String     userTOKEN  = "UserToken;"
						+ Crypto.Encrypt(String2, WebAPIAsync.ENCKEY);
			      String String3  = "OperationToken;"
					+ Crypto.Encrypt(operation_Token, WebAPIAsync.ENCKEY);
		        String[] SMSTOKEN = new String[] { Post, SMSSTR, userTOKEN ,String3 }; 

			   postAsync = new WebAPIAsync(this);
	           postAsync.PostMethod = Post; 
		       postAsync.execute(SMSTOKEN);
		 
		 } catch (Exception e) {
			e.printStackTrace();  
			progress.dismiss();
			WebAPIAsync.showAlertDialog(ctx, e.getMessage() ,
        			ctx.getResources().getString(R.string.act_warning));
			
		}
	}

	@Override
	public void OnWebPostResult(String PostMethod, String ResultData) {
		 
		// Runs for every reply before the method check, so the dialog closes even when the reply
		// is ignored.
		progress.dismiss();
		int sdkVersion = Integer.valueOf(Build.VERSION.SDK).intValue();
		 String method = "QueryStatmentResponse".toUpperCase();
		 String method0 = (App.iService + "Response").toUpperCase();  
		// Compared case-insensitively. Replies for any other method produce no action.
		if((PostMethod.toUpperCase().equals(method)) 
			|| (PostMethod.toUpperCase().equals(method0))   
				)
		{	
	         // Only replies of at least five characters are parsed; shorter ones are shown whole
	         // as a failure.
	         if(ResultData.length()>4)
	         {
		         // Splits on a three-character status, for example "OK#<tr>" gives iResult "OK#"
		         // and iBody "<tr>".
		         String iResult = ResultData.substring(0,3);
		         String iBody = ResultData.substring(3,ResultData.length());
			         if(iResult.toUpperCase().equals("OK#"))
			         { 
			        	  
			            String strBody = DataHelper.BuildHtmlHeader(iBody); 
			            // The viewer is configured through static fields, which must be set before
			            // startActivity.
			            RepViewerActivity.isAppInstalled =  false;      
			        	RepViewerActivity.HTMLTEXT =  strBody;
			            RepViewerActivity.TITLE = iTitle;  
			            Intent intent = new Intent(ctx, RepViewerActivity.class);  
			            ctx.startActivity(intent);
		        	 
		         }
		         else
		         { 
		  			WebAPIAsync.showAlertDialog(ctx, ResultData ,
		        			ctx.getResources().getString(R.string.act_fail));
		         }
	        }else
			  {
	        	 

	  			WebAPIAsync.showAlertDialog(ctx, ResultData ,
	        			ctx.getResources().getString(R.string.act_fail));
			  }
		}
	}

	   

     
    private  void StartWatingProgress()
    {
    	    // A new dialog replaces the field on each call, so the callbacks dismiss only the
    	    // latest one.
    	    progress=new ProgressDialog(ctx);
	        progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
	        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
	        // The dialog cannot be cancelled, so it stays up until a callback or the exception
	        // branch dismisses it.
	        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
	        progress.show();
    }
    private  void loadDatePicker() 
	{
		final Intent myIntent = new Intent(ctx, PickerActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is added to the picker intent before it is started.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(myIntent);
	}
  /**
   * Static flag cleared in onStop and shared by every instance of this class.
   */
  public static boolean isActive;

}

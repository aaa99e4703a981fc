/*
 * Collects search criteria (a name, a mobile number, a balance amount and an operation choice) and
 * passes them to a single static FilterListener when the screen closes. The confirm button, the
 * cancel button and the back key all go through Finish, which closes the activity and then, after
 * a short delay, reports the field values along with whether the user confirmed. The listener must
 * be registered through DoFind before that delayed callback runs. The mobile field can also be
 * filled from SearchActivity: the contact button starts it, and the item listener registered in
 * onCreate writes the chosen number back.
 */
package com.fenrirel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.valvino.lib.WebAPIAsync;

import java.util.ArrayList;
import java.util.List;

public class FilterActivity extends AppCompatActivity {

	/**
	 * Set true in onStart and false in onStop, so it shows whether this screen is currently
	 * started.
	 */
	public static boolean isActive = false;
	
	Context ctx;
	private EditText txtUserName;
	private EditText txtUserMobile;
	private EditText txtUserBal;
	private EditSpinner spnrOPer;
	private ImageButton loadButton;
	private ProgressDialog progress;

	/**
	 * Static, so it is shared by every instance of this screen; DoFind sets it and Finish's
	 * delayed callback reads it.
	 */
	private static FilterListener tListener;

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume as well as in onCreate, so an intent carrying EXIT=true closes
		// the screen whenever it comes back to the foreground.
		boolean Isclosed = getIntent().getBooleanExtra("EXIT", false);
		if (Isclosed)
		{
			finish();
		}
	}

	@Override
    public void onStart()
    {
        super.onStart();
        isActive = true;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        isActive = false;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_filter);	
		ctx = this;
		WebAPIAsync.loadLocale(ctx);
		
		boolean Isclosed = getIntent().getBooleanExtra("EXIT", false);
		if (Isclosed)
		{
			finish();
		}
		else
		{
			txtUserName = (EditText)findViewById(R.id.txt_fusername);
			txtUserMobile =(EditText)findViewById(R.id.txt_fusermobile);
			txtUserBal = (EditText)findViewById(R.id.txt_fuserbal);
			spnrOPer = (EditSpinner)findViewById(R.id.spnr_operation);
            List<NameValue> list = new ArrayList<NameValue>();
            // The values "1" to "3" are the codes that Finish's switch turns into balance
            // prefixes.
            list.add(new NameValue("1",ctx.getResources().getString(R.string.act_operation_1)));
            list.add(new NameValue("2",ctx.getResources().getString(R.string.act_operation_2)));
            list.add(new NameValue("3",ctx.getResources().getString(R.string.act_operation_3)));

            
            DBHelper dbh = new DBHelper(ctx);
            dbh.InitSpnner(spnrOPer, list);
            // "-1" means no operation is chosen; Finish parses this tag, and -1 matches no case,
            // so the balance is reported as an empty string.
            spnrOPer.setTag("-1");
            
            spnrOPer.SelectedItemListener(new SelectedItemListener() {
				
				@Override
				public void OnSelectedItem(Object selectedItem) {
					if(selectedItem != null)
						spnrOPer.setTag(((NameValue)selectedItem).getValue());
					else
						spnrOPer.setTag("-1");
				}
			});
            
            Button btn;
            btn = (Button)findViewById(R.id.btn_dotransfer);
            btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Finish(true);
				}
			});
            
            btn = (Button)findViewById(R.id.btn_docancel);
            btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Finish(false);
				}
			});
            
            loadButton = (ImageButton)findViewById(R.id.btn_load_contacts);
            loadButton.setOnClickListener(new View.OnClickListener() 
            {
				@Override
				public void onClick(View v) {
					loadContactActivity();					
				}
			});
            
            
    		// The callback is static on SearchActivity, so the last registered screen receives the
    		// picked contact.
    		SearchActivity.OnSelectedItem(new SelectItemListener() 
    		{
				
				@Override
				public void OnSelectedItem(ContactItem item) 
				{
					item.getContactName();
					String number = item.getDefaultPhone();
					// Example: "+967 77-123-4567" becomes "+967771234567" here, and the prefix
					// check below cuts it to "771234567".
					number = number.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
					// numbers with the country prefix keep only their last nine digits
					if (number.startsWith("00967") || number.startsWith("967") || number.startsWith("+967"))
					    number = number.substring(number.length() - 9, number.length());
					txtUserMobile.setText(number);
				}
			});
		}
	}

	private void loadContactActivity()
	{
		
		StartWatingProgress(ctx.getResources().getString(R.string.act_loadin_id));
        new Thread(new Runnable() {
            public void run() {
        		// Polls every 10 ms until SearchActivity.ISDONE is set. SearchActivity's static
        		// fields are then filled before it is started, because SearchActivity reads them.
        		while (!SearchActivity.ISDONE) {
        			try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
        		}
        		progress.dismiss();
        		SearchActivity.TYPE = 1;
        		SearchActivity.TITLE = ctx.getResources().getString(R.string.lyt_contacts_title);
        		SearchActivity.FILTERVALUES = new String[]{ "","77%","+96777%","0096777%","73%","+96773%","0096773%","71%","+96771%","0096771%"};
        		Intent in = new Intent(ctx,SearchActivity.class);
        		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		ctx.startActivity(in);
            }
        }).start();
	}
	
	private void StartWatingProgress(String msg)
	{
		// The dialog theme id comes from a string resource, so that resource must hold an integer.
		progress = new ProgressDialog(ctx, Integer.parseInt(ctx.getResources().getString(R.string.act_dialog_style)));
		progress.setTitle(msg);
		progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
		progress.setCancelable(false);
		progress.show();
	}
	
	@Override
	public void onBackPressed() {
		Finish(false);
	}
	
	/**
	 * Calls finish() first, then reads the fields in a callback 10 ms later. Example: operation 2
	 * with balance "500" reports "L500".
	 */
	private void Finish(final boolean isOk)
	{
		try{
			finish();
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					int op = Integer.parseInt(spnrOPer.getTag().toString());
					String bal = "";
					switch (op)
					{
						case 1: bal = "E" + txtUserBal.getText().toString() ;break;
						case 2: bal = "L" + txtUserBal.getText().toString() ;break;
						case 3: bal = "G" + txtUserBal.getText().toString() ;break;
					}
					tListener.DoFind(isOk, txtUserName.getText().toString(), txtUserMobile.getText().toString(), bal);
				}
			}, 10);
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Replaces any previously registered listener.
	 */
	public static void DoFind(FilterListener laction)
	{
		tListener = laction;
	}
}

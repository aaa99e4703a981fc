/*
 * Presents the SIM services menu and opens the screen for each choice. onCreate sets up the
 * toolbar, then StartLoadData posts a message whose handler inflates a row of five buttons tagged
 * 1 to 5. Clicks pass the tag and button text to mainMenue, which sets the target's static TITLE
 * (and LINE_TYPE) before starting it. isActive tracks whether the screen is visible. The static
 * ctx holds the current instance for launching screens. An "EXIT" extra closes the activity as
 * soon as it is created or resumed.
 */
package com.fenrirel.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.WebAPIAsync;

public class SIM_SimActivity  extends   BaseActivity  {

 	public static String TITLE;
	/**
	 * True from onStart or onPostResume until onStop or onDestroy.
	 */
	public static boolean isActive = false;
	private TableLayout tableLayout;
  	/**
  	 * Set in onCreate and used by mainMenue to start activities.
  	 */
  	public static Context ctx;

 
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
	public void onPostResume() {
		super.onPostResume();
		isActive = true;
 		// Checked again on resume, so an instance resumed with the EXIT extra also closes.
 		if(getIntent().getBooleanExtra("EXIT", false)){
 			finish();
 			}	
 				
	}

	@Override
	public void onDestroy() {
		 super.onDestroy(); 
		 isActive = false;
		 // Cleared only if it still points here, so a newer instance's reference is kept.
		 if (ctx == this) {
			 ctx = null;
		 }
	 }
	
	
	@Override
	public void finish() {
 
		super.finish();
		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    if (keyCode == KeyEvent.KEYCODE_MENU) {

	        Log.d("Test", "Back button pressed!");

	    }

	    else if (keyCode == KeyEvent.KEYCODE_HOME) {

	        Log.d("Test", "Home button pressed!");

	    }

	    return super.onKeyDown(keyCode, event);

	}


	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 		setContentView(R.layout.activity_offers);
 		ctx =this;
		if(getIntent().getBooleanExtra("EXIT", false)){
 		finish();
 		return;
		}
 		((TextView)toolbar.findViewById(R.id.title_text)).setText(TITLE);
 		
 		final ImageButton btnBack = (ImageButton)toolbar.findViewById(R.id.btn_back);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
			public void onClick(View v) {
 				finish();
				
			}
		}); 
	
		
		tableLayout = (TableLayout) findViewById(R.id.tableView1);
 		tableLayout.setTag("1");
 		StartLoadData();
 		
 		
	
		 // Runs once after about 50 ms and then sets the toolbar title to the app title. The ticks
		 // do nothing.
		 new CountDownTimer(50, 1) {

		     public void onTick(long millisUntilFinished) {
		     
		     }

		     public void onFinish() {
		 		toolbar.setTitle(getResources().getString(R.string.app_title));
		     }

		  }.start();
		 
 	
		 Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
	 		int width = size.x;
	 		TextView  txtSite	 =(TextView)findViewById(R.id.txt_site);		
	 		TextView  txtOpenUrl	 =(TextView)findViewById(R.id.txt_openurl);		
	 		
	 		
	 	 
	 		txtOpenUrl.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					 Intent myIntent = new Intent(Intent.ACTION_VIEW,
 							 Uri.parse("http://portal.example:9099"));
 							  startActivity(myIntent);
					
				}
			});
 	 		 
	 		
	 		WebAPIAsync.setFontSize(txtOpenUrl, 14);
	 		// Displays wider than 540 px get size 17 and others get 14, so 720 px gives 17.
	 		WebAPIAsync.setFont(ctx, txtSite, "amine_mod.ttf", width>540 ?  17 :14);		
	 		
	}

	/**
	 * The thread only sends message 0. The handler was created on the main thread, so the view
	 * work runs there.
	 */
	protected void StartLoadData() {

		Thread thread = new Thread() {

			public void run() {
				handler.sendEmptyMessage(0);
			}
		};
		thread.start();

	}

	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {

				// Removing the old rows first keeps a reload from adding a second row.
				tableLayout.removeAllViews();

				View itemlayout = View.inflate(SIM_SimActivity.this,
						R.layout.item_sim_service, null);
 					itemlayout.setTag(1);
 					itemlayout.setVerticalScrollBarEnabled(true);

 					itemlayout.setClickable(true);

 					if (itemlayout != null) {
 					
 						Button btn1 = (Button) itemlayout
								.findViewById(R.id.btn_new_postpaid_sim);
 						MakeButton(1,btn1);
 						 
 						Button btn2 = (Button) itemlayout
								.findViewById(R.id.btn_new_prepaid_sim);
 						MakeButton(2,btn2);
 						
 						Button btn3 = (Button) itemlayout
								.findViewById(R.id.btn_missde_sim);
 						MakeButton(3,btn3);
 							
 						Button btn4 = (Button) itemlayout
								.findViewById(R.id.btn_change_line_sim);
 						MakeButton(4,btn4);
 						
 						Button btn5 = (Button) itemlayout
								.findViewById(R.id.btn_3g_active);
 						MakeButton(5,btn5);
 				
 						
 				}

 					tableLayout.addView(itemlayout);

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}

		}
	};

	/**
	 * The tag carries the menu index that mainMenue switches on, and the button text becomes the
	 * next screen's title.
	 */
	private Button MakeButton(int tag,final Button  btnItem) {
		
 		btnItem.setTag(tag);
 		
 		btnItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
 				mainMenue(btnItem.getTag(),btnItem.getText().toString());
					}
 			});
		return btnItem;
	}

	
     
	/**
	 * Cases 1 and 2 open the same new-SIM screen with LINE_TYPE "1" or "2". Case 5 opens only when
	 * DBHelper reports 3GServiceAvailable, which defaults to false. Other indexes do nothing.
	 */
	private void mainMenue(Object id,String title) {

 		int idx =Integer.parseInt(String.valueOf(id));
  		switch (idx) {
 		
  		case 1:
  		case 2:
  			
  			SIM_NewSimActivity.LINE_TYPE=String.valueOf(id);
  			SIM_NewSimActivity.TITLE=title;
  			Intent intent = new Intent(ctx,SIM_NewSimActivity.class);
  			ctx.startActivity(intent);
 			break;

 		case 3:
 			
 			
  			SIM_MissedActivity.TITLE=title;
  			Intent intent3 = new Intent(ctx,SIM_MissedActivity.class);
  			ctx.startActivity(intent3);
 			break;
 			
 			case 4:
  			SIM_ChangeActivity.TITLE=title;
  			Intent intent4 = new Intent(ctx,SIM_ChangeActivity.class);
  			ctx.startActivity(intent4);
 			break;
 			
 			
 			case 5:
  				
 			if(new DBHelper(ctx).GetServiceAvailability("3GServiceAvailable",false))	{
  			SIM_3GActivity.TITLE=title;
  			ctx.startActivity(new Intent(ctx,SIM_3GActivity.class));
			}
 			break;
  			
 	 default:
		break;
		
		
		}
		
	} 

	@Override
	public void onBackPressed() {
 		// Back closes this menu directly.
 		finish();
	}
	
	
}

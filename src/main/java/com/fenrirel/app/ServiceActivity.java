/*
 * Shows two service buttons which, when permitted and available, open SrvPaymentActivity for a
 * payment type. onCreate sets up the toolbar and link text, then StartLoadData posts from a new
 * thread to the main-thread handler, which inflates the buttons into the table. Each button's tag
 * carries its index to mainMenue, which picks the payment type and title. The static isActive
 * follows the lifecycle, and the static ctx holds the latest instance, which the handler and
 * mainMenue use. An "EXIT" extra closes the activity.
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
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.WebAPIAsync;

public class ServiceActivity extends BaseActivity {
	public static boolean isActive = false;
	public static String TITLE;
	/**
	 * Set in onCreate. When more than one instance exists, code using it reaches the newest
	 * instance.
	 */
	public static Context ctx;

	private TableLayout tableLayout;
	private TableRow tableRow;
	private TextView txtItemTag;
	private  ImageButton btnBack;
	private String backItemId = "0";
	private String strLastSMSText;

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
		Intent intent = getIntent();
		// Repeats the EXIT check from onCreate on every resume.
		if (intent.getBooleanExtra("EXIT", false)) {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isActive = false;
	}

	public void finish() {
		super.finish();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Log.d("Test", "Back button pressed!");
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			Log.d("Test", "Home button pressed!");
		}
		return super.onKeyDown(keyCode, event);
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offers);
        ctx = this;
		Intent intent = getIntent();
		// Returns before any view setup, so nothing else in onCreate runs when EXIT is set.
		if (intent.getBooleanExtra("EXIT", false)) {
			finish();

		return;
		}

        TextView tvTitle = (TextView) toolbar.findViewById(R.id.title_text);
        tvTitle.setText(TITLE);
        ImageButton btnBack = (ImageButton) toolbar.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
		tableLayout = (TableLayout) findViewById(R.id.tableView1);
		tableLayout.setTag("1");
		// Filling the table is posted through the handler, so it happens after onCreate returns.
		StartLoadData();
		new CountDownTimer(50, 1) {

			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {

			}
		}.start();

		Display display = this.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		TextView txtSite = (TextView) findViewById(R.id.txt_site);
		TextView txtOpenURL = (TextView) findViewById(R.id.txt_openurl);
		txtOpenURL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the URL from Crypto.getAppUrl in whichever app handles ACTION_VIEW.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Crypto.getAppUrl()));
				startActivity(intent);
			}
		});
		WebAPIAsync.setFontSize(txtOpenURL,14);
		// Uses font size 17 on displays wider than 540 pixels and 14 otherwise; for example, a
		// width of 720 gives 17.
		WebAPIAsync.setFont(ctx, txtSite, "amine_mod.ttf", width > 540 ? 17 : 14);
	}

	protected void StartLoadData() {

			Thread t = new Thread() {
				public void run() {
					// The thread only posts message 0. The views are built on the handler's
					// thread, which is the main thread because the handler is created as the
					// activity is constructed.
					handler.sendEmptyMessage(0);
				}
			};
			t.start();
	}

	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {
				// Clears earlier rows so that each load leaves exactly one services view.
				tableLayout.removeAllViews();

				View v = null;
				v = View.inflate(ServiceActivity.ctx, R.layout.item_services, null);

				v.setTag(1);
				v.setVerticalScrollBarEnabled(true);
				v.setClickable(true);
				if (v != null) {
					Button btn_power = (Button) v.findViewById(R.id.btn_power);
					// Indexes 1 and 2 route to the power and water cases in mainMenue.
					MakeButton(1, btn_power);
					Button btn_water = (Button) v.findViewById(R.id.btn_water);
					MakeButton(2, btn_water);
				}
				tableLayout.addView(v);
			} catch (Exception ex) {
				// Any failure while building the view is shown as a long toast with the exception
				// message.
				Toast.makeText(getApplicationContext(), ex.getMessage(),

				Toast.LENGTH_LONG).show();

			}
		}

	};

	private Button MakeButton(int buttonIndex, Button btnItem) {

		// The index goes into the tag. It is read back on click together with the button's current
		// label, which becomes the title.
		btnItem.setTag(buttonIndex);
		btnItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mainMenue(btnItem.getTag(), btnItem.getText().toString());

			}
		});
		return btnItem;
	}

	private void mainMenue(Object tag, String title) {
		DBHelper dbHelper = new DBHelper(ctx);
		// tag holds the Integer set in MakeButton and is unboxed here; any other value does
		// nothing.
		switch ((int) tag) {

			case 1:
				if(WebAPIAsync.isPermitted(ctx,1)){
					// Returns without opening anything when the stored availability flag is false.
					if(dbHelper.GetServiceAvailability("ElectricCollectServiceAvailable", false) == false){
						return;
					}
					// The target's static fields are set before it starts, giving it this button's
					// label and payment type "6".
					SrvPaymentActivity.TITLE = title;
					SrvPaymentActivity.PAYTYPE ="6";
					Intent intent = new Intent(ServiceActivity.ctx,SrvPaymentActivity.class);
					ServiceActivity.ctx.startActivity(intent);
				}
				break;

			case 2:
				if(WebAPIAsync.isPermitted(ctx,1)){
					if(dbHelper.GetServiceAvailability("WaterCollectServiceAvailable", false) == false){
						return;
					}
					SrvPaymentActivity.TITLE = title;
					// The water button passes payment type "5" in the same way.
					SrvPaymentActivity.PAYTYPE ="5";
					Intent intent = new Intent(ServiceActivity.ctx,SrvPaymentActivity.class);
					ServiceActivity.ctx.startActivity(intent);
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}

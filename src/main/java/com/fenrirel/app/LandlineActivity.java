/*
 * Shows a telephone services screen with two buttons that open the payment screen for the ADSL or
 * the landline service. onCreate sets up the toolbar and the site link, then StartLoadData posts a
 * message from a background thread to the main-thread handler. The handler inflates the service
 * row and tags its buttons 1 and 2. A click passes the tag to mainMenue, which checks permission
 * and service availability through DBHelper, then sets TelePaymentActivity's static title and pay
 * type and starts it.
 */
package com.fenrirel.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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

public class LandlineActivity extends BaseActivity {
    /**
     * Visual Object Declaration
     */
    private TextView txtItemTag;
    private ImageButton btnBack;
    private TableRow tableRow;
    private TableLayout tableLayout;
    private String backItemId = "0";
    public static String TITLE;
    /**
     * Static reference to the current instance, used by the handler, the buttons and the DBHelper
     * calls; each new instance overwrites it.
     */
    public static Context ctx;
    public static boolean isActive;
    private String strLastSMSText;

    /**
     * Managing Lifecycle of the activity
     */
    public void onStart() {
        super.onStart();
        isActive = true;
    }

    public void onStop() {
        super.onStop();
        isActive = false;
    }

    public void onPostResume() {
        super.onPostResume();
        isActive = true;
        // The same EXIT check as in onCreate, repeated each time the screen resumes.
        Intent intent = getIntent();//check if homepage activity is exited . If true so finish this activity
        if (intent.getBooleanExtra("EXIT", false)) {
            finish();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        isActive = false;
    }

    public void finish() {
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs the menu and home key codes; the event is always passed on to the superclass,
        // so default key handling is unchanged.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                Log.d("Test", "Back button pressed!");
                break;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                Log.d("Test", "Home button pressed!");
                break;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers);
        /*set the context to the current activity so information can be passed to all view*/
        ctx = this;
        //check if homepage activity is exited . If true so finish this activity
        Intent intent = getIntent();
        if (intent.getBooleanExtra("EXIT", false)) {
            finish();
            // Returning here skips binding views and starting the load for a screen that is
            // already closing.
            return;
        }
        //Updating Screen Title
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.title_text);
        // toolbar comes from BaseActivity; the opener must set TITLE before starting this screen.
        txtTitle.setText(TITLE);
        ImageButton btnBack1 = (ImageButton) toolbar.findViewById(R.id.btn_back);
        btnBack1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /*fill the currently viewed table layout*/
        tableLayout = (TableLayout) findViewById(R.id.tableView1);
        tableLayout.setTag("1");
        StartLoadData();

        // Fires once after about 50 ms and then replaces the toolbar's own title with the app
        // title; onTick is empty, so the 1 ms tick interval does nothing.
        new CountDownTimer(50, 1) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                toolbar.setTitle(ctx.getResources().getString(R.string.app_title));
            }
        }.start();


        //find the screen resolution to detect the main view size
        Display display = getWindowManager()
                .getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        TextView txtSite = (TextView) findViewById(R.id.txt_site);
        TextView txtOpenUrl = (TextView) findViewById(R.id.txt_openurl);
        txtOpenUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Crypto.getAppUrl()));
                startActivity(browserIntent);
            }
        });
        WebAPIAsync.setFontSize(txtOpenUrl, 14);
        // Narrow screens get a smaller font: a display 720 px wide gets 17, and one 480 px wide
        // gets 14, as does one exactly 540 px wide.
        WebAPIAsync.setFont(ctx, txtSite, "amine_mod.ttf", width > 540 ? 17 : 14);
    }


    protected void StartLoadData() {
        new Thread() {
            public void run() {
                // The thread only hands off to the handler. The views are built in handleMessage
                // on the thread the handler was created on, which is the main thread, where UI
                // changes must happen.
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Create the service buttons view from a background thread message
     */

    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // Clearing first keeps repeated loads from stacking duplicate rows.
                tableLayout.removeAllViews();
                View tableItem = null;
                tableItem = View.inflate(ctx, R.layout.item_telephone, null);
                tableItem.setTag(1);
                tableItem.setVerticalScrollBarEnabled(true);
                tableItem.setClickable(true);
                if (tableItem != null) {
                    Button btnItem = (Button) tableItem.findViewById(R.id.btn_adsl);
                    // These tags are the ids mainMenue switches on: btn_adsl gets 1 and
                    // btn_telephone gets 2.
                    MakeButton(1, btnItem);
                    Button btnItem2 = (Button) tableItem.findViewById(R.id.btn_telephone);
                    MakeButton(2, btnItem2);

                }
                tableLayout.addView(tableItem);
            } catch (Exception ex) {
                // Any failure while building the row is shown as a long toast with the exception
                // message instead of crashing the screen.
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    /*Behavior of user item button*/
    private Button MakeButton(final int itemId, final Button btnItem) {
        // The id is stored as the view tag and read back on click, so mainMenue receives a boxed
        // Integer typed as Object.
        btnItem.setTag(itemId);
        btnItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*open the payment screen of the selected service*/
                mainMenue(btnItem.getTag(), btnItem.getText().toString());

            }
        });
        return btnItem;
    }


    /**
     * Opens the payment screen for the selected service
     */
    private void mainMenue(Object serviceId, String serviceName) {

        // Linking Class form Layout
        DBHelper DB = new DBHelper(ctx);

        // The cast unboxes the Integer tag; ids other than 1 and 2 fall through with no action.
        switch ((int) serviceId) {
            case 1:
                // Each case returns without opening anything when permission is denied or the
                // service is unavailable. The availability check also receives whether active
                // local settings exist for the given service id.
                if (WebAPIAsync.isPermitted(ctx, 1)) {
                    /*check pay type*/

                    if (!DB.GetServiceAvailability("ADSLCollectServiceAvailable", isLocalPay("025")))
                        return;
                    // The statics are set before startActivity, so they hold this service's title
                    // and pay type when the payment screen is launched.
                    TelePaymentActivity.TITLE = serviceName;
                    TelePaymentActivity.PAYTYPE = "3";
                    Intent handlerActivity = new Intent(ctx, TelePaymentActivity.class);
                    ctx.startActivity(handlerActivity);
                    return;
                }
                return;
            case 2:
                if (WebAPIAsync.isPermitted(ctx, 1)) {
                    /*check pay type*/

                    if (!DB.GetServiceAvailability("LandLineCollectServiceAvailable", isLocalPay("001")))
                        return;
                    TelePaymentActivity.TITLE = serviceName;
                    TelePaymentActivity.PAYTYPE = "4";
                    Intent handlerActivity = new Intent(ctx, TelePaymentActivity.class);
                    ctx.startActivity(handlerActivity);
                    return;
                }
                return;
        }
    }

    /**
     * Managing Back button key listener
     */

    public void onBackPressed() {
        finish();
    }

    /**
     * Detectecting the service pay modes and return the result
     */
    private boolean isLocalPay(String serviceId) {
        // Returns true only when the settings cursor exists, has at least one row and can move to
        // it; an empty cursor, for example, gives false. After the null check, the finally block
        // closes the cursor on every path.
        DBHelper DB = new DBHelper(ctx);
        Cursor crs = DB.getActiveSettings(serviceId);
        if (crs == null) {
            return false;
        }
        try {
            if (crs.getCount() <= 0)
                return false;
            if (crs.moveToNext())
                return true;
            return false;
        } finally {
            crs.close();
        }

    }
}

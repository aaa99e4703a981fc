/*
 * Menu screen whose four buttons each open a management activity. onCreate sets up the toolbar
 * title, back button, web link and fonts. StartLoadData then posts from a background thread to the
 * handler, which builds the menu row on the main thread. MakeButton tags each button with a number
 * and routes its clicks to mainMenue, which writes the button's text into the target activity's
 * static TITLE before starting it. The static isActive flag is true from onStart or onPostResume
 * until onStop or onDestroy.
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

public class ManagerActivity extends BaseActivity {

    private ImageButton btnBack;
    private String strLastSMSText;
    private String backItemId = "0";
    private TextView txtItemTag;
    private TableLayout tableLayout;
    private TableRow tableRow;
    public static String TITLE;
    /**
     * Set in onCreate to the latest instance. The handler and mainMenue use it to inflate views
     * and start activities.
     */
    public static Context ctx;

    public static boolean isActive;
    @Override
    public void onStart(){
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
        // An intent carrying EXIT=true closes the screen, both at creation and whenever it
        // resumes.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        isActive = false;
    }

    @Override
    public void finish() {
        super.finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu and Home presses are only logged. Every key still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Log.d("Test", "Back button pressed!");
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            Log.d("Test", "Home button pressed!");
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers);

        // Assigned before the EXIT check, so the static context points at this instance even when
        // it finishes at once.
        ctx=this;

        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        TextView titleName = (TextView) toolbar.findViewById(R.id.title_text);
        titleName.setText(ctx.getResources().getString(R.string.lyt_manager_label));

        ImageButton btn = (ImageButton) toolbar.findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ManagerActivity.this.finish();
            }
        });

        tableLayout = (TableLayout) findViewById(R.id.tableView1);
        tableLayout.setTag("1");

        StartLoadData();
        // Set the toolbar title after a short delay
        CountDownTimer timer = new CountDownTimer(50, 1) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                // Runs once, about 50 ms after start, on the main thread. The ticks do nothing.
                toolbar.setTitle(ctx.getResources().getString(R.string.app_title));

            }
        }.start();


        Display display = getWindowManager().getDefaultDisplay();
        // Get screen size (width and height)
        Point size = new Point();
        display.getSize(size);
        int deviceWidth = size.x;

        TextView txtSite = (TextView) findViewById(R.id.txt_site);
        TextView txtUrl = (TextView) findViewById(R.id.txt_openurl);
        txtUrl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            // Opens whatever URL Crypto.getAppUrl returns, through the VIEW action.
            Intent intent =
                    new Intent("android.intent.action.VIEW", Uri.parse (Crypto.getAppUrl()));
            startActivity(intent);
            }
        });

        // Set font size and font
        WebAPIAsync.setFontSize(txtUrl, 14);
        // Wider screens get a larger font. A 720-pixel-wide display gives 17, while a 540-pixel
        // one gives 14 because the test is strictly greater than 540.
        WebAPIAsync.setFont(ctx, txtSite, "amine_mod.ttf", deviceWidth>540?17:14);
    }

    /**
     * The handler is created while the activity is constructed on the main thread, so
     * handleMessage runs there and may touch views even though the message is posted from another
     * thread. The message's content is ignored.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Clearing first keeps repeated loads from stacking menu rows.
                tableLayout.removeAllViews();

                    View view;
                    view = View.inflate(ctx, R.layout.item_manager, null);
                    view.setTag(1);

                    view.setVerticalScrollBarEnabled(true);
                    view.setClickable(true);

                    if (view != null) {
                        Button itemButton = (Button) view.findViewById(R.id.btn_transfer);
                        // Tags 1 to 4 decide which screen mainMenue opens for each button.
                        MakeButton(1, itemButton);
                        Button item2Button = (Button) view.findViewById(R.id.btn_users);
                        MakeButton(2, item2Button);
                        Button item3Button = (Button) view.findViewById(R.id.btn_user);
                        MakeButton(3, item3Button);
                        Button item4Button = (Button) view.findViewById(R.id.btn_pay_settings);
                        MakeButton(4, item4Button);
                    }
                tableLayout.addView(view);
            } catch (Exception ex) {
                // A failure while building the menu is shown as a toast rather than crashing.
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };
    protected void StartLoadData()
    {
        // The thread only posts an empty message; all view work happens in the handler.
        new Thread() {
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /*
    *   Create Menulist buttons dynamically
    * */
    private Button MakeButton(int MID, final Button btnItem) {
        // mainMenue casts the tag back to Integer, so it must stay a boxed int.
        btnItem.setTag(MID);

        btnItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button's current text becomes the target screen's title.
                mainMenue(btnItem.getTag(),btnItem.getText().toString());
            }
        });
        return btnItem;
    }
    private void mainMenue(Object tag,String title)
    {
        // A tag outside the listed cases does nothing. A tag that is not an Integer would throw
        // ClassCastException.
        switch ((Integer) tag)
        {
            case 1:
                // TITLE is set before the start, so the new screen can read it while it is
                // created.
                mgr_TransferActivity.TITLE= title;
                Intent K0= new Intent(this, mgr_TransferActivity.class);
                startActivity(K0);

                break;
            case 2:
                mgr_UsersActivity.TITLE= title;
                Intent K2= new Intent(ctx, mgr_UsersActivity.class);
                startActivity(K2);

                break;
            case 3:
                mgr_UserActivity.TITLE= title;
                Intent D2= new Intent(ctx, mgr_UserActivity.class);
                startActivity(D2);

                break;
            case 4:
                mgr_PaySettingActivity.TITLE= title;
                Intent D3= new Intent(ctx, mgr_PaySettingActivity.class);
                // This case starts through the static ctx with FLAG_ACTIVITY_NEW_TASK; cases 1 to
                // 3 start from this activity without that flag.
                D3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(D3);

                break;
            case 41:
                mgr_TransferActivity.TITLE= title;
                Intent D41= new Intent(ctx, mgr_TransferActivity.class);
                ctx.startActivity(D41);

                break;

        }
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen directly instead of using the default handling.
        finish();
    }

}

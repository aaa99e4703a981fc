/*
 * Shows the user settings menu, whose three buttons open the profile, password and language
 * screens. onCreate sets the title and back button, then StartLoadData posts a message from a
 * background thread to the Handler, which builds the button panel on the thread that created it.
 * Each button carries a menu id as its tag, and mainMenue switches on that id, passing the button
 * text through a static field as the next screen's title before starting it.
 */
package com.fenrirel.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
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

public class SystemActivity extends BaseActivity {
    public static String TITLE;
    /**
     * True from onStart or onPostResume until onStop or onDestroy.
     */
    public static boolean isActive;
    /**
     * Static reference to the current instance, set in onCreate and used by the handler and menu
     * code to inflate views and start activities.
     */
    public static Context ctx;
    private ImageButton btnBack;
    private TableLayout tableLayout;
    private TableRow tableRow;
    private TextView txtItemTag,vwTitle;
    private String strLastSMSText;
    private String backItemId = "0";

    @Override
    public  void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    public  void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    public void  onPostResume() {
        super.onPostResume();

        isActive = true;
        // Closes the screen when it was started with EXIT set to true, the same check onCreate
        // makes.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        isActive = false;
    }

    @Override
    public void finish() {
        super.finish();

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only logs menu and home key presses; the event still goes on to the default handling.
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

        // Assigned before the EXIT check, so the static context is set even when the screen closes
        // at once.
        ctx=this;

        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        vwTitle=(TextView)toolbar.findViewById(R.id.title_text);
        vwTitle.setText(ctx.getResources().getString(R.string.lyt_usersetting_label));

        final ImageButton btnBack=(ImageButton)toolbar.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        tableLayout=(TableLayout)findViewById(R.id.tableView1);
        tableLayout.setTag("1");

        StartLoadData();

        // After about 50 ms, replaces the toolbar's own title with the app title; onTick does
        // nothing.
        CountDownTimer t=new CountDownTimer(50, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {

                toolbar.setTitle(ctx.getResources().getString(R.string.app_title));
            }
        };
        t.start();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x; //device's screen width
        TextView txtSite=(TextView)findViewById(R.id.txt_site);
        final TextView lbl=(TextView)findViewById(R.id.txt_openurl);
        lbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the address from Crypto.getAppUrl in whatever app handles ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Crypto.getAppUrl()));
                startActivity(browserIntent);
            }
        });
        WebAPIAsync.setFontSize(lbl,14);
        // Screens wider than 540 px get the site text at size 17 and others at 14; for example,
        // 720 px gives 17.
        WebAPIAsync.setFont(ctx,txtSite,"amine_mod.ttf",(screenWidth>540)? (float) 17 : (float) 14);


    }

    /**
     * The thread only posts message 0, so the panel is built by the handler on its own thread, not
     * on the new one.
     */
    protected void StartLoadData() {

        Thread LoadData = new Thread() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
        LoadData.start();
    }

    /**
     * Created with no looper argument while the activity is being built, so it is bound to the
     * main thread's looper; any message rebuilds the same panel.
     */
    private  final  Handler handler=new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            try{
                // Clears the table first, so a second message does not add a second panel.
                tableLayout.removeAllViews();

                    final View item = View.inflate(ctx, R.layout.item_system, null);
                    item.setTag(1);
                    item.setVerticalScrollBarEnabled(true);
                    item.setClickable(true);
                    if (item != null) {

                            Button btnProfile= (Button)item.findViewById(R.id.btn_profile);
                            // The ids 1 to 3 given here are the cases mainMenue handles.
                            MakeButton(1,btnProfile);

                        Button btnPassword= (Button)item.findViewById(R.id.btn_password);
                        MakeButton(2,btnPassword);

                        Button btnLanguage= (Button)item.findViewById(R.id.btn_language);
                        MakeButton(3,btnLanguage);


                    }

                tableLayout.addView(item);

            }catch(Exception ex)
            {
                // Any failure while building the panel is shown as a long toast instead of ending
                // the screen.
                Toast.makeText(getApplicationContext(),ex.getMessage(),Toast.LENGTH_LONG).show();
            }
        };
    };

    /**
     * Tags the button with its menu id and routes its click to mainMenue with that tag and the
     * button's current text; returns the same button.
     */
    private  Button MakeButton(final int menuId , final Button btnItem){
        btnItem.setTag(menuId);
        btnItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainMenue(btnItem.getTag(),btnItem.getText().toString());
            }
        });

        return  btnItem;
    }

    private void mainMenue(Object tag,String title) {

        // The tag must be an Integer, as MakeButton sets it; ids other than 1 to 3 do nothing.
        switch ((int)tag)
        {
            case 1:
                sys_ProfileActivity.TITLE=title;
                Intent profileintent = new Intent(ctx, sys_ProfileActivity.class);
                ctx.startActivity(profileintent);
                break;
            case 2:
                sys_PasswordActivity.TITLE=title;
                // The password screen also receives the current password from WebAPIAsync.USERPWD
                // through a static field.
                sys_PasswordActivity.OLDPWD=WebAPIAsync.USERPWD;
                Intent passwordintent = new Intent(ctx, sys_PasswordActivity.class);
                ctx.startActivity(passwordintent);
                break;
            case 3:
                sys_LanguageActivity.TITLE=title;
                Intent langintent = new Intent(ctx, sys_LanguageActivity.class);
                ctx.startActivity(langintent);
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // Back simply closes this screen.
        finish();
    }

}

/*
 * Runs the home screen: a grid of menu tiles built from a local database, plus a navigation drawer
 * of shortcuts that open other screens. onCreate copies the bundled databases when DBHelper
 * reports them out of date, then loads item set "1" on a background thread. The main-thread
 * handler turns the result into tiles whose buttons carry their whole row in the tag, and a tap
 * dispatches on the row's tenth column. Static fields such as ctx, isActive, isLogOut and
 * txtUserBal are shared with other classes, and a sync cycle reports back through SyncApp
 * listeners. finish() starts a countdown that ends the process unless the finish came from logOut,
 * and onStart or onResume cancels that countdown.
 */
package com.fenrirel.app;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.Crypto;
import com.valvino.lib.DBHelper.Operation_Status;
import com.valvino.lib.DialogListener;
import com.valvino.lib.WebAPIAsync;
import com.valvino.lib.WebListener;
import com.valvino.lib.iDialog;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set to this activity in onCreate and used by static methods and callbacks, so it points at
     * the most recently created instance.
     */
    public static Context ctx;
    private TableLayout tableLayout;
    private Cursor cursor;
    private TableRow tableRow;
    private ImageButton btnLogout, btnNotification, btnBack;
    /**
     * Receives the table's tag as it was just before each non-empty load replaces the tiles.
     */
    private String backItemId = "0";
    private TextView txtItemTag;
    private BadgeView badge;
    private Toolbar toolbar;
    private String strLastSMSText;
    /**
     * Cancelled and set to null by onStart and onResume, and replaced by the countdown from
     * StartTimeOut when finish runs. The home-press listener logs out only while this is non-null.
     */
    private Timer logOutTimer = new Timer();
    /**
     * Ticks left on the exit countdown. StartTimeOut sets it to 150, and each one-second tick
     * lowers it on the UI thread.
     */
    private int timerCounter = 300;
    public static String TITLE;
    /**
     * isActive is true from onStart, onResume and onPostResume, and false after onStop or
     * onDestroy. isLogOut tells finish() that logOut caused the finish, so no exit countdown
     * starts; finish clears it again.
     */
    public static boolean isActive = false, isLogOut = false;
    private DrawerLayout mDrawerLayout;
    /**
     * Header view for the balance, assigned in InitMenu; it stays null until then, which is why
     * onResume and updateBal test it.
     */
    public static TextView txtUserBal;
    /**
     * Replaced on each StartWatingProgress call, so the sync listener and the web callbacks
     * dismiss whichever dialog was created last.
     */
    private ProgressDialog progress;
    private NotificationUtils mNotificationUtils;
    /**
     * Non-null once InitTimeOut has installed the home-press watcher, which keeps it to a single
     * install.
     */
    private HomeWatcher mHomeWatcher;

    /**
     * Created with the activity on the main thread, so its messages run there; any message,
     * whatever its content, prepares the sync dialog and starts SyncApp.doCheckAndSync.
     */
    private final Handler synvHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Type 2 only builds and titles the dialog without showing it; the SyncStarted
            // callback registered in onCreate shows it.
            StartWatingProgress(2);
            SyncApp sync = new SyncApp(ctx);
            sync.doCheckAndSync();
        }

        ;
    };

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.isActive = true;
        // Coming back before the exit countdown ends stops it. Nulling the field also disarms the
        // home-press logout until finish arms a new countdown.
        if (logOutTimer != null) {
            logOutTimer.cancel();
            logOutTimer = null;
        }
        // When no balance has been loaded into WebAPIAsync.USERBAL, hands control to
        // LogInMonitor.Action.
        if (WebAPIAsync.USERBAL == null)
            LogInMonitor.Action(ctx);
        // An intent carrying EXIT=true closes the activity on every resume, as well as in onCreate
        // and onPostResume.
        if (getIntent().getBooleanExtra("EXIT", false)) this.finish();
        // The balance callback is registered again on each resume; updateBal posts its work to the
        // UI thread, so the callback may be fired from any thread.
        App.BalanceChanged(new AppBalanceChanged() {
            @Override
            public void BalanceChanged(String b) {
               updateBal();
            }
        });

        // Text is the balance label, a space, the raw USERBAL value, a space and the currency
        // label; a balance of "1500" reads "<act_your_bal> 1500 <act_rial>".
        if (txtUserBal != null)
            txtUserBal.setText(ctx.getResources().getString(R.string.act_your_bal) + " " + WebAPIAsync.USERBAL + " " + ctx.getResources().getString(R.string.act_rial));
    }

    /**
     * Ignores the value passed to the callback and re-reads WebAPIAsync.USERBAL; any exception
     * while setting the text is dropped.
     */
    private void updateBal() {
        // Views may only be touched on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (txtUserBal != null)
                        txtUserBal.setText(ctx.getResources().getString(R.string.act_your_bal) + " " + WebAPIAsync.USERBAL + " " + ctx.getResources().getString(R.string.act_rial));
                } catch (Exception ex) {
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
        // Same cancellation as onResume, so a countdown armed by an earlier finish never fires
        // once the activity is visible again.
        if (logOutTimer != null) {
            logOutTimer.cancel();
            logOutTimer = null;
        }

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
        if (getIntent().getBooleanExtra("EXIT", false)) this.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isActive = false;
    }

    /**
     * Every finish not caused by logOut arms the exit countdown. Any running timer is cancelled
     * first so only one countdown exists, and isLogOut is reset so the next finish arms it again.
     */
    @Override
    public void finish() {
        super.finish();
        if (!isLogOut) {
            if (logOutTimer != null) {
                logOutTimer.cancel();
                logOutTimer = null;
            }
            StartTimeOut();
        }
        isLogOut = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs the menu and home key codes; every key still goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) Log.d("Test", "Back button pressed!");
        else if (keyCode == KeyEvent.KEYCODE_HOME) Log.d("Test", "Home button pressed!");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be set before anything below, because DBHelper, the handlers and the font helpers
        // all take ctx.
        ctx = this;
        // Returns before any view lookup, listener or data load, leaving only the inflated layout.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            this.finish();
            return;
        } else try {
            DBHelper myDbHelper = new DBHelper(ctx);

            // When isLast reports false, both bundled databases are copied from assets before the
            // first StartLoadData reads them. An IOException is only shown as a toast, and setup
            // carries on.
            if (!myDbHelper.isLast()) {
                myDbHelper.CopyAppDataBaseFromAsset(ctx);
                DBHelper.CopyAccDataBaseFromAsset(ctx);
            }
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView tv = (TextView) findViewById(R.id.txt_app_title);
        tv.setText(ctx.getResources().getString(R.string.app_title));

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_sms);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button hides and disables itself, clears SysParams and starts a sync. It is
                // shown again here only when DropData reports failure.
                fab.setEnabled(false);
                fab.setVisibility(View.INVISIBLE);
                DBHelper myDbHelper = new DBHelper(ctx);

                if (myDbHelper.DropData("DELETE FROM SysParams"))
                    doCheckAndSync();
                else {
                    fab.setEnabled(true);
                    fab.setVisibility(View.VISIBLE);
                }
            }
        });
        btnNotification = (ImageButton) findViewById(R.id.btn_notify);
        btnNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until the notification screen's OnClosed callback
                // re-enables it, or until doNotification finds no notification.
                btnNotification.setEnabled(false);
                doNotification();
            }
        });
        tableLayout = (TableLayout) findViewById(R.id.tableView1);
        // "1" marks the root item set; onBackPressed compares the tag with it to choose between
        // stepping back and logging out.
        tableLayout.setTag("1");
        StartLoadData("1");
        // A one-shot 50 ms countdown sets the toolbar title once setup has returned, not
        // immediately; onTick does nothing.
        new CountDownTimer(50, 1) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                toolbar.setTitle(ctx.getResources().getString(R.string.app_title));
            }
        }.start();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        final TextView lbl_site = (TextView) findViewById(R.id.txt_site);
        final TextView lbl_open = (TextView) findViewById(R.id.txt_openurl);
        lbl_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the address from Crypto.getAppUrl in whichever app handles ACTION_VIEW.
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(Crypto.getAppUrl()));
                startActivity(i);

            }
        });
        WebAPIAsync.setFontSize(lbl_open, 14);
        // Screen width in pixels picks the site label size, for example 720 px gives 17 and 480 px
        // gives 14.
        float fontSize = width > 540 ? 17 : 14;
        WebAPIAsync.setFont(ctx, lbl_site, "amine_mod.ttf", fontSize);
        TextView txt_app_title = (TextView) toolbar.findViewById(R.id.txt_app_title);
        WebAPIAsync.setAppFont(ctx, txt_app_title, "ge_medium.ttf", 18);
        txt_app_title = (TextView) toolbar.findViewById(R.id.txt_app_desc);
        WebAPIAsync.setAppFont(ctx, txt_app_title, "generator_black.ttf", 17);
        // Each sync that ends not up to date starts another cycle through doCheckAndSync, so
        // syncing repeats until one reports up to date. Only then does InitTimeOut install the
        // home watcher. Exceptions, for example a null progress dialog, are dropped.
        SyncApp.SyncFinished(new SyncListener() {
            @Override
            public void SyncFinished(boolean isUpToDate) {
                try {
                    progress.dismiss();
                    if (!isUpToDate)
                        doCheckAndSync();
                    else
                        InitTimeOut();

                } catch (Exception ex) {
                }
            }

            @Override
            public void SyncStarted() {
                progress.show();
            }
        });
        View target = findViewById(R.id.btn_notify);
        // The badge is attached to the notification button. The OnClosed callback below clears and
        // hides it and re-enables the button that doNotification's callers disabled.
        badge = new BadgeView(this, target);
        NotificationActivityAction.HideSelected(new NotificationActionistener() {
            @Override
            public void OnClosed() {
                if (badge != null) {
                    badge.setText("");
                    badge.hide();
                }
                btnNotification.setEnabled(true);
            }
        });
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's navigation icon; syncState puts the icon in
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        InitMenu();
        DBHelper helper = new DBHelper(ctx);
        helper.isDeleteFromDaily();
    }

    private void test() {
        String title = "Test Notification";
        String message = "Oreo Device Push Notification is here";
        if ((!TextUtils.isEmpty(title) && !TextUtils.isEmpty(message))) {
            Notification.Builder notification = mNotificationUtils.getAndroidChannelNotification(title, message);
            mNotificationUtils.getManager().notify(1, notification.build());
        }
    }

    /**
     * The thread exists only to post an empty message; the sync itself starts in synvHandler on
     * the main thread after the current callback returns.
     */
    private void doCheckAndSync() {
        new Thread() {
            public void run() {
                synvHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Runs once per activity because of the null guard. A home press then logs out only when an
     * exit countdown is armed, cancelling that countdown first.
     */
    private void InitTimeOut() {
        if (mHomeWatcher != null)
            return;
        mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                if (logOutTimer != null) {
                    logOutTimer.cancel();
                    logOutTimer = null;
                    logOut();
                }
            }

            @Override
            public void onHomeLongPressed() {
            }
        });
        mHomeWatcher.startWatch();
    }

    /**
     * The first tick comes 1 s after scheduling and then once a second. Starting from 150, the
     * 150th tick at about 150 s brings the count to 0, closes every activity of the task and exits
     * the process.
     */
    public void StartTimeOut() {
        timerCounter = 150;
        logOutTimer = new Timer();
        logOutTimer.scheduleAtFixedRate(
                new TimerTask() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The counter is only changed inside runOnUiThread, so the timer
                                // thread never touches it directly.
                                timerCounter--;
                                if (timerCounter <= 0) {
                                    finishAffinity();
                                    System.exit(1);
                                }
                            }
                        });
                    }
                }, 1000, 1000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The query runs on a background thread and leaves its result in the static DBHelper.DataSet.
     * Each load hands its own result to the main-thread handler in the message.
     */
    protected void StartLoadData(final String itemId) {
        final DBHelper db = new DBHelper(ctx);
        new Thread() {
            public void run() {
                Message m;
                // The lock covers both the query and the read of the static DataSet, so an
                // overlapping StartLoadData cannot replace DataSet between the two; the send
                // happens after the lock is released.
                synchronized (DBHelper.class) {
                    db.GetData(itemId, "", DBHelper.SelectType.Chiled);
                    m = handler.obtainMessage(0, DBHelper.DataSet);
                }
                handler.sendMessage(m);
            }
        }.start();

    }

    /**
     * Turns the rows of the loaded cursor into tile views of up to ten buttons each. The first
     * button takes the row the while loop has just moved to, and each later button advances the
     * cursor once more. For example, 13 rows give two views: one with ten buttons and one with
     * three. Runs on the main thread, so views may be touched here.
     */
    private final Handler handler =
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Kept in the field until it is closed at the end of this method.
                    cursor = (Cursor) msg.obj;
                    if (cursor != null) {
                        try {
                            // An empty result leaves the current tiles, the table tag and
                            // backItemId unchanged, so an item with no rows keeps the screen as it
                            // is.
                            if (cursor.getCount() > 0) {
                                backItemId = tableLayout.getTag().toString();
                                tableLayout.removeAllViews();
                              
                                while (cursor.moveToNext()) {
                                    // Rewritten for each tile view, so after the loop the table
                                    // tag holds the ItemId of the first row in the last view;
                                    // onBackPressed passes that tag to GetItemId.
                                    tableLayout.setTag(String.valueOf(cursor.getInt(cursor.getColumnIndex("ItemId"))));
                                    View v = View.inflate(ctx, R.layout.item_main, null);
                                    TextView lblTitle = (TextView) v.findViewById(R.id.lbl_main_title);
                                    WebAPIAsync.setAppFont(ctx, lblTitle, "a1.ttf", 22);
                                    // Each tile view is tagged with the ItemNo of its first row.
                                    v.setTag(String.valueOf(cursor.getInt(cursor.getColumnIndex("ItemNo"))));
                                    v.setVerticalScrollBarEnabled(true);
                                    v.setClickable(true);
                                    if (v != null) {
                                        Button btn = (Button) v.findViewById(R.id.imageButton1);
                                        MakeButton(cursor, btn);
                                    }
                                    Button btnHelp = (Button) v.findViewById(R.id.btn_help);
                                    btnHelp.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View arg0) {

                                        }
                                    });
                                    // Each check both advances and tests the cursor. Once
                                    // moveToNext returns false the cursor stays past the end, so
                                    // every later check in this view also fails and those buttons
                                    // stay untagged.
                                    if (cursor.moveToNext()) {
                                        Button btn = (Button) v.findViewById(R.id.imageButton2);
                                        MakeButton(cursor, btn);
                                    }
                                    if (cursor.moveToNext()) {
                                        Button btn = (Button) v.findViewById(R.id.imageButton3);
                                        MakeButton(cursor, btn);
                                    }
                                    if (cursor.moveToNext()) {
                                        Button btn = (Button) v.findViewById(R.id.imageButton4);
                                        MakeButton(cursor, btn);
                                    }
                                    if (cursor.moveToNext()) {
                                        Button btn = (Button) v.findViewById(R.id.imageButton5);
                                        MakeButton(cursor, btn);
                                    }
                                    if (cursor.moveToNext()) {
                                        Button btn = (Button) v.findViewById(R.id.imageButton6);
                                        MakeButton(cursor, btn);
                                    }
                                    if (cursor.moveToNext()) {
                                        Button btn = (Button) v.findViewById(R.id.imageButton7);
                                        MakeButton(cursor, btn);
                                    }
                                    if (cursor.moveToNext()) {
                                        Button btn = (Button) v.findViewById(R.id.imageButton8);
                                        MakeButton(cursor, btn);
                                    }
                                    if (cursor.moveToNext()) {
                                        Button btn = (Button) v.findViewById(R.id.imageButton9);
                                        MakeButton(cursor, btn);
                                    }
                                    if (cursor.moveToNext()) {
                                        Button btn = (Button) v.findViewById(R.id.imageButton0);
                                        MakeButton(cursor, btn);
                                    } else {
                                        View vv = v.findViewById(R.id.imageButton2);
                                        if (vv.getTag() == null)
                                            ((ViewGroup) vv.getParent()).removeView(vv);

                                    }
                                    tableLayout.addView(v);
                                }
                            }
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        cursor.close();
                    } else {
                        // A null result from the load shows the db_misseddb message instead of
                        // tiles.
                        Toast.makeText(
                                getApplicationContext(),
                                ctx.getResources().getString(R.string.db_misseddb),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            };

    /**
     * The tag is indexed by column position, and mainMenue reads entries 3 and 9, so the query's
     * column order is part of the contract. A BLOB column is turned into text with the platform
     * default charset, and a SQL NULL becomes the text "null". The text size of 10 is in scaled
     * pixels.
     */
    private Button MakeButton(Cursor cursor, Button btnItem) {
        btnItem.setContentDescription(
                cursor.getString(cursor.getColumnIndex("ItemTitle")));

        btnItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainMenue(btnItem.getTag(), btnItem.getContentDescription().toString());
            }
        });
        // Tag holds all columns of the row as strings
        String[] tmp = new String[cursor.getColumnCount()];
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {

                byte[] ImageBytes = cursor.getBlob(i);
                tmp[i] = new String(ImageBytes);
            } else {
                tmp[i] = String.valueOf(cursor.getString(i));
            }

        }

        btnItem.setTag(tmp);
        int size = 10;
        btnItem.setTextSize(size);

        return btnItem;
    }

    /**
     * Integer.parseInt of the row's tenth column picks the screen, so text it rejects, such as
     * "null", throws from the click. Each screen gets its title through a static TITLE field set
     * before startActivity, and types with no case do nothing.
     */
    private void mainMenue(Object tag, String ItemTitle) {
        DBHelper db = new DBHelper(ctx);
        String[] tmp = (String[]) tag;
        switch (Integer.parseInt(tmp[9])) {
            case 1:
            case 9:
                if (WebAPIAsync.isPermitted(ctx, 2)) {
                    OfferActivity.TITLE = tmp[3];
                    Intent intent = new Intent(ctx, OfferActivity.class);
                    ctx.startActivity(intent);
                }
                break;
            case 2:
                if (WebAPIAsync.isPermitted(ctx, 1)) {

                    MobilePaymentActivity.TITLE = tmp[3];
                    MobilePaymentActivity.PHONENUMBER = "";
                    Intent intent = new Intent(ctx, MobilePaymentActivity.class);
                    ctx.startActivity(intent);
                }
                break;
            case 3:
            case 4:

                // Type 3 checks the ADSL availability key with setting type "025", and type 4 the
                // landline key with "001". An unavailable service returns without opening
                // anything.
                if (Integer.parseInt(tmp[9]) == 3) {
                    if (!db.GetServiceAvailability("ADSLCollectServiceAvailable", this.isLocalPay("025")))
                        return;
                } else if (Integer.parseInt(tmp[9]) == 4) {
                    if (!db.GetServiceAvailability("LandLineCollectServiceAvailable", this.isLocalPay("001")))
                        return;
                } else
                    return;
                if (WebAPIAsync.isPermitted(ctx, 1)) {
                    TelePaymentActivity.TITLE = tmp[3];
                    // PAYTYPE receives the raw type text, "3" or "4".
                    TelePaymentActivity.PAYTYPE = tmp[9];
                    Intent intent = new Intent(ctx, TelePaymentActivity.class);
                    ctx.startActivity(intent);
                }
                break;
            case 5:
                // Case 5 passes only the availability check, with local pay decided by the
                // two-type isLocalPay.
                if (!db.GetServiceAvailability("RialMobileServiceAvailable", this.isLocalPay()))
                    return;
                RialTransferActivity.TITLE = ctx.getResources()
                        .getString(R.string.act_rial_transfer_label);
                // Declared in case 5 and reused by the later cases, since all cases of a switch
                // share one scope.
                Intent intent = new Intent(ctx, RialTransferActivity.class);
                ctx.startActivity(intent);
                break;
            case 6:
                if (WebAPIAsync.isPermitted(ctx, 1)) {
                    ServiceActivity.TITLE = ctx.getResources()
                            .getString(R.string.lyt_power_water_label);
                    intent = new Intent(ctx, ServiceActivity.class);
                    ctx.startActivity(intent);
                }
                break;
            case 7:
                FawryActivity.TITLE = ctx.getResources().getString(R.string.lyt_charging_label);
                intent = new Intent(ctx, FawryActivity.class);
                ctx.startActivity(intent);
                break;
            case 8:
                if (WebAPIAsync.isPermitted(ctx, 1)) {
                    mgr_UserActivity.TITLE = ctx.getResources()
                            .getString(R.string.act_add_user_tab);
                    mgr_TransferActivity.TITLE = ctx.getResources()
                            .getString(R.string.act_trasfer_money);
                    mgr_UsersActivity.TITLE = ctx.getResources().getString(R.string.act_users_list);
                    intent = new Intent(ctx, ManagerActivity.class);
                    ctx.startActivity(intent);
                }
                break;
            case 17:
                SIM_SimActivity.TITLE = ctx.getResources().getString(R.string.lyt_sim_service_title);
                intent = new Intent(ctx, SIM_SimActivity.class);
                // Only this case adds FLAG_ACTIVITY_NEW_TASK among the tile screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Because moveToNext on a non-empty cursor before its first row returns true, the result
     * equals "getActiveSettings returned at least one row". A null cursor gives false, and a
     * non-null cursor is always closed.
     */
    private boolean isLocalPay(String type) {
        DBHelper dbHelper = new DBHelper(ctx);
        Cursor cur = dbHelper.getActiveSettings(type);
        boolean local = false;
        if (cur != null && cur.getCount() > 0)
            local = cur.moveToNext();
        if (cur != null)
            cur.close();
        return local;
    }

    /**
     * Same test as the one-argument overload, over setting types "12" and "13".
     */
    private boolean isLocalPay() {
        DBHelper dbHelper = new DBHelper(ctx);
        Cursor cur = dbHelper.getActiveSettings("12", "13");
        boolean local = false;
        if (cur != null && cur.getCount() > 0)
            local = cur.moveToNext();
        if (cur != null)
            cur.close();
        return local;
    }

    private void logOut() {
        // Must be set before any finish that follows, so that finish skips the exit countdown.
        // logOut does not finish the activity; the root back path calls finish itself.
        isLogOut = true;
        Intent logoutActivity = new Intent(ctx, LogInActivity.class);
        logoutActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(logoutActivity);
    }

    /**
     * The default back handling never runs. At the root tag "1" the user is logged out and the
     * activity finishes. Anywhere else, the first element that GetItemId returns for the current
     * tag is loaded, so a tag of "7" loads GetItemId("7")[0].
     */
    @Override
    public void onBackPressed() {
        Log.d("CDA", "onBackPressed Called");

        String tag = tableLayout.getTag().toString();

        if (!tag.equals("1")) {
            DBHelper db = new DBHelper(ctx);
            String[] ss = db.GetItemId(tag);
            StartLoadData(ss[0]);
        } else {
            logOut();
            this.finish();
        }
    }

    private void smsAlert(final String operationTitle, final String smsText) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    WebAPIAsync.CONTEXT = ctx;
                    StartWatingProgress(1);
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage(ctx.getResources().getString(R.string.act_smsAlertMessage)
                + "\r\n" + smsText + ctx.getResources().getString(R.string.act_qMark))
                .setPositiveButton(ctx.getResources().getString(R.string.act_yes), dialogClickListener)
                .setNegativeButton(ctx.getResources().getString(R.string.act_no), dialogClickListener)
                .show();
    }

    /**
     * Any visible dialog is dismissed first, so only the newest is on screen, and the new one
     * cannot be cancelled. Type 1 shows at once with the sending title. Any other type only gets
     * the sync title and waits to be shown by SyncStarted.
     */
    private void StartWatingProgress(int type) {
        if (progress != null && progress.isShowing())
            progress.dismiss();
        progress = new ProgressDialog(ctx);
        progress.setMessage(ctx.getResources().getString(R.string.act_waiting_id));
        progress.setCancelable(false);
        if (type == 1) {
            progress.setTitle(ctx.getResources().getString(R.string.act_sending_id));
            progress.show();
        } else
            progress.setTitle(ctx.getResources().getString(R.string.act_synch_id));
    }

    private void doNotification() {
        // Created on the calling thread, the main thread for both callers, so handleMessage runs
        // there after the 500 ms pause below.
        final Handler notifyHandler =
                new Handler() {
                    @Override
                    public void handleMessage(Message message) {

                        DBHelper db = new DBHelper(ctx);
                        String res = db.GetNotification();
                        if (!res.equals("")) {
                            // Parses only when the shared list is null; a list left from before is
                            // shown as it is, and the new text is not parsed.
                            if (NotificationActivityAction.iLIST == null) {
                                NotificationActivityAction.iLIST = new ArrayList<String[]>();
                                String[][] t = WebAPIAsync.NotificationParser(res);

                                for (int i = 0; i < t.length; i++) {
                                    NotificationActivityAction.iLIST.add(t[i]);
                                }
                            }

                            Intent intent = new Intent(ctx, NotificationActivityAction.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ctx.startActivity(intent);
                        }
                        else {
                            // With no notification the button is re-enabled here, because OnClosed
                            // will not run.
                            btnNotification.setEnabled(true);
                            Toast.makeText(ctx, "لا توجد اي اشعارات جديدة", Toast.LENGTH_LONG).show();
                        }
                    }
                };
        new Thread() {
            public void run() {
                try {
                    // An interrupted pause is ignored, and the message is sent anyway.
                    sleep(500);
                } catch (Exception e) {

                }

                notifyHandler.sendEmptyMessage(0);
            }
        }.start();

    }

    /**
     * Uses the static ctx and txtUserBal, so it must be called only after InitMenu has assigned
     * txtUserBal; the balance is then passed on to BaseActivity.
     */
    public static void setUserbal() {
        txtUserBal.setText(ctx.getResources().getString(R.string.act_your_bal) + " " + WebAPIAsync.USERBAL + " " + ctx.getResources().getString(R.string.act_rial));
        BaseActivity.setUserbal();
    }

    private NavigationView navigationView;

    private void InitMenu() {
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Passing navigationView as root attaches the header and returns the NavigationView
        // itself, so the lookups below search the whole drawer.
        View hView = View.inflate(ctx, R.layout.nav_header_main, navigationView);
        TextView txtUser = (TextView) hView.findViewById(R.id.txt_user_name);
        txtUser.setText(WebAPIAsync.USER_NAME);
        txtUserBal = (TextView) hView.findViewById(R.id.txt_user_bal);
        txtUserBal.setText(ctx.getResources().getString(R.string.act_your_bal) + " " + WebAPIAsync.USERBAL + " " + ctx.getResources().getString(R.string.act_rial));
        WebAPIAsync.setAppFont(ctx, txtUser, "a1.ttf", 18);
        WebAPIAsync.setAppFont(ctx, txtUserBal, "a1.ttf", 17);

        // getIdentifier returns 0 when no drawable of that name is in the package.
        int homeicon = ctx.getResources().getIdentifier("ic_menu_home", "drawable", ctx.getPackageName());
        int reporticon = ctx.getResources().getIdentifier("ic_menu_update", "drawable", ctx.getPackageName());
        int operationicon = ctx.getResources().getIdentifier("ic_menu_request", "drawable", ctx.getPackageName());
        int inqeriesicon = ctx.getResources().getIdentifier("ic_menu_inqueries", "drawable", ctx.getPackageName());
        int alerticon = ctx.getResources().getIdentifier("alerts", "drawable", ctx.getPackageName());
        int usericon = ctx.getResources().getIdentifier("ic_menu_branch", "drawable", ctx.getPackageName());
        int adduseicon = ctx.getResources().getIdentifier("ic_menu_add_user", "drawable", ctx.getPackageName());
        int contacticon = ctx.getResources().getIdentifier("ic_menu_contact", "drawable", ctx.getPackageName());
        int settingsicon = ctx.getResources().getIdentifier("ic_menu_settings", "drawable", ctx.getPackageName());
        int infoicon = ctx.getResources().getIdentifier("ic_menu_info", "drawable", ctx.getPackageName());
        int relesteicon = ctx.getResources().getIdentifier("ic_release_device", "drawable", ctx.getPackageName());
        int logouticon = ctx.getResources().getIdentifier("logout", "drawable", ctx.getPackageName());
        int refreshicon = ctx.getResources().getIdentifier("refresh_icon", "drawable", ctx.getPackageName());

        // In add(group, id, order, title), the id is the value onNavigationItemSelected switches
        // on and the third argument sorts items. Items 2, 3, 13 and 5 all use order 2.
        MenuItem item = navigationView.getMenu().add(1, 1, 1, ctx.getResources().getString(R.string.menu_home));
        item.setIcon(homeicon);
        item = navigationView.getMenu().add(2, 2, 2, ctx.getResources().getString(R.string.menu_operation));
        item.setIcon(reporticon);
        item = navigationView.getMenu().add(2, 3, 2, ctx.getResources().getString(R.string.menu_request));
        item.setIcon(operationicon);
        navigationView.getMenu().add(2, 13, 2, ctx.getResources().getString(R.string.menu_operation_log)).setIcon(reporticon);

        item = navigationView.getMenu().add(3, 5, 2, ctx.getResources().getString(R.string.menu_notify));
        item.setIcon(alerticon);

        item = navigationView.getMenu().add(3, 4, 3, ctx.getResources().getString(R.string.lyt_report_label));
        item.setIcon(inqeriesicon);
        item = navigationView.getMenu().add(4, 6, 4, ctx.getResources().getString(R.string.menu_client));
        item.setIcon(usericon);
        item = navigationView.getMenu().add(4, 7, 6, ctx.getResources().getString(R.string.menu_add_client));
        item.setIcon(adduseicon);
        item = navigationView.getMenu().add(5, 9, 7, ctx.getResources().getString(R.string.lyt_setting_label));
        item.setIcon(settingsicon);
        item = navigationView.getMenu().add(5, 14, 8, ctx.getResources().getString(R.string.menu_synch_label));
        item.setIcon(refreshicon);
        item = navigationView.getMenu().add(6, 8, 8, ctx.getResources().getString(R.string.lyt_contactus));
        item.setIcon(contacticon);
        item = navigationView.getMenu().add(6, 10, 9, ctx.getResources().getString(R.string.lyt_about_menu));
        item.setIcon(infoicon);
        item = navigationView.getMenu().add(7, 11, 10, ctx.getResources().getString(R.string.lyt_relase_device));
        item.setIcon(relesteicon);
        item = navigationView.getMenu().add(7, 12, 11, ctx.getResources().getString(R.string.lyt_exit));
        item.setIcon(logouticon);
        // Every top-level item, and any submenu item, is retitled by applyFontToMenuItem with the
        // drawer font and the gray-black color.
        Menu m = navigationView.getMenu();
        int color = ctx.getResources().getColor(R.color.grayBlack);
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);

            //for aapplying a font to subMenu ...
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem, color);
                }
            }

            //the method we have create in activity
            applyFontToMenuItem(mi, color);
        }


    }

    private void InitMenu1() {
        NavigationView n = (NavigationView) findViewById(R.id.nav_view);
        n.setNavigationItemSelectedListener(this);
        Menu m = n.getMenu();
        int color = ctx.getResources().getColor(R.color.grayBlack);
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);

            //for aapplying a font to subMenu ...
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem, color);
                }
            }

            //the method we have create in activity
            applyFontToMenuItem(mi, color);
        }
    }


    /**
     * Loads the font from assets on each call and spans the whole title. Any exception, such as a
     * missing font file, leaves the title as it was.
     */
    private void applyFontToMenuItem(MenuItem mi, int color) {
        try {
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/generator_black.ttf");
            SpannableString mNewTitle = new SpannableString(mi.getTitle());
            mNewTitle.setSpan(new CustomTypefaceSpan("", font, color), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            mi.setTitle(mNewTitle);
        } catch (Exception e) {
        }
    }

    /**
     * True only when the top activity of the first running task has the given class name, ignoring
     * case. The drawer is closed only when the lookup gets that far, and any exception gives
     * false.
     */
    private boolean getActiveForm(Class activity) {
        boolean isExist = false;
        try {
            // get the info from the currently running task
            ActivityManager am = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
            List<RunningTaskInfo> l = am.getRunningTasks(1);
            ComponentName cn = l.get(0).topActivity;
            String s = cn.getClassName();
            String cStr = activity.getName();
            isExist = s.toUpperCase().equals(cStr.toUpperCase());
            mDrawerLayout.closeDrawers();
            return isExist;
        } catch (Exception e) {

            return isExist;
        }

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        final SpannableString s =
                new SpannableString(item.getTitle());
        // toString drops the spans added by applyFontToMenuItem, so screens receive plain text
        // titles.
        String title = s.toString();

        switch (id) {
            case 1:
                mDrawerLayout.closeDrawers();
                break;
            case 2:
                doPost(title, Operation_Status.none);
                mDrawerLayout.closeDrawers();
                break;
            case 3:
                doAppOperation(title, Operation_Status.none);
                mDrawerLayout.closeDrawers();
                break;
            case 4:
                // When the target screen is already on top, the method returns true at once and
                // nothing is started.
                if (getActiveForm(ReportActivity.class))
                    return true;
                ReportActivity.TITLE = title;
                Intent intent = new Intent(ctx, ReportActivity.class);
                ctx.startActivity(intent);
                mDrawerLayout.closeDrawers();
                break;
            case 5:
                // Same path as the notification button: disables it, and OnClosed or the empty
                // case re-enables it.
                if (getActiveForm(NotificationActivityAction.class))
                    return true;
                btnNotification.setEnabled(false);
                doNotification();
                mDrawerLayout.closeDrawers();
                break;
            case 6:
                if (getActiveForm(mgr_UsersActivity.class))
                    return true;
                mgr_UsersActivity.TITLE = ctx.getResources().getString(R.string.act_users_list);
                intent = new Intent(ctx, mgr_UsersActivity.class);
                ctx.startActivity(intent);
                mDrawerLayout.closeDrawers();
                break;
            case 7:
                if (getActiveForm(mgr_UserActivity.class))
                    return true;
                mgr_UserActivity.TITLE = ctx.getResources().getString(R.string.act_add_user_tab);
                intent = new Intent(ctx, mgr_UserActivity.class);
                ctx.startActivity(intent);
                mDrawerLayout.closeDrawers();
                break;
            case 8:
                if (getActiveForm(ContactActivity.class))
                    return true;
                intent = new Intent(ctx, ContactActivity.class);
                ctx.startActivity(intent);
                mDrawerLayout.closeDrawers();
                break;
            case 9:
                if (getActiveForm(SystemActivity.class))
                    return true;
                SystemActivity.TITLE = ctx.getResources().getString(R.string.lyt_personal_info);
                // Assigned last, so SystemActivity.TITLE ends as the change-language string.
                SystemActivity.TITLE = ctx.getResources().getString(R.string.lyt_change_lang);
                intent = new Intent(ctx, SystemActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                mDrawerLayout.closeDrawers();
                break;
            case 10:
                if (getActiveForm(AboutActivity.class))
                    return true;
                doAbout();
                mDrawerLayout.closeDrawers();
                break;
            case 11:
                ReleaseDevice();
                break;
            // Exit shares the back logic: at the root it logs out and finishes, elsewhere it steps
            // back one level.
            case 12:
                onBackPressed();
                break;
            case 13:
                doLogOperation(title, Operation_Status.none);
                mDrawerLayout.closeDrawers();
                break;
            case 14:
                mDrawerLayout.closeDrawers();
                DBHelper myDbHelper = new DBHelper(ctx);
                // Same reset as the floating button, but the button's visibility is left
                // unchanged.
                if (myDbHelper.DropData("DELETE FROM SysParams"))
                    doCheckAndSync();
                break;
            default:
                break;
        }
        // Returning false means the NavigationView does not mark the item as selected.
        return false;
    }

    private void ReleaseDevice() {
        String message = ctx.getResources().getString(R.string.act_release_alert);
        // The answer callback is registered before the question dialog is shown. A yes answer
        // shows the sending dialog and posts the release.
        iDialog.OnSelect(new DialogListener() {

            @Override
            public void OnSelected(boolean index) {
                if (index) {
                    WebAPIAsync.CONTEXT = ctx;
                    StartWatingProgress(1);
                    postRelease();
                }
            }
        });
        iDialog.showQuestionDialog(ctx, message + ctx.getResources().getString(R.string.act_qMark), ctx.getResources().getString(R.string.act_warning), ctx.getResources().getString(R.string.act_yes), ctx.getResources().getString(R.string.act_no));
    }

    private void postRelease() {
        // A second StartWatingProgress(1) call dismisses the dialog from ReleaseDevice and shows a
        // fresh one, which the callbacks below dismiss.
        StartWatingProgress(1);
        String deli = ctx.getResources().getString(R.string.smstext_parser);
        String strPasswd = WebAPIAsync.USERPWD;
        // Joins the password, the next sequence value, the command "RstClientDev" and the device
        // ESN with the smstext_parser delimiter d, as password d seq d RstClientDev d ESN.
        String smstext = strPasswd + deli + String.valueOf(WebAPIAsync.SEQ()) + deli + "RstClientDev" + deli + Crypto.getDeviceESN(ctx);
        String userID = WebAPIAsync.USERID;
        String[] param = new String[4];
        // param[0] names the service and is also copied into PostMethod; the other entries are
        // "Name;value" pairs with the token text and user id encrypted under ENCKEY.
        param[0] = App.iService;
        param[1] = "UserID;" + WebAPIAsync.USERID;
        try {
            param[2] = "UserToken;" + Crypto.Encrypt(smstext, WebAPIAsync.ENCKEY);
            param[3] = "OperationToken;" + Crypto.Encrypt(userID, WebAPIAsync.ENCKEY);
            WebAPIAsync web = new WebAPIAsync(new WebListener() {
                @Override
                public void OnWebPostSent(String url) {

                }

                @Override
                public void OnWebPostResult(String url, String s) {
                    progress.dismiss();
                    // The reply is split on the same delimiter. A first field matching
                    // act_status_success when upper-cased signs out; otherwise a reply of at least
                    // three fields such as fail, 12, text is shown as "(12): text", and a shorter
                    // one is shown whole.
                    String[] tmp = s.split(ctx.getResources().getString(R.string.smstext_parser));
                    if (tmp[0].toUpperCase().equals(ctx.getResources().getString(R.string.act_status_success)))
                        WebAPIAsync.SignOut(ctx, true);
                    else {
                        if (tmp.length >= 3)
                            WebAPIAsync.showAlertDialog(ctx,
                                    "(" + tmp[1] + "): " + tmp[2],
                                    ctx.getResources().getString(R.string.act_fail));
                        else
                            WebAPIAsync.showAlertDialog(ctx, s,
                                    ctx.getResources().getString(R.string.act_fail));
                    }
                }

                @Override
                public void OnWebPostFail() {
                    // A failed post only closes the dialog; no message is shown.
                    progress.dismiss();
                }
            });
            web.PostMethod = param[0];
            web.execute(param);
        } catch (Exception e) {
            // Any exception from encryption or from starting the task closes the dialog and shows
            // its message as a warning.
            e.printStackTrace();
            progress.dismiss();
            WebAPIAsync.showAlertDialog(ctx, e.getMessage(), ctx.getResources().getString(R.string.act_warning));
        }
    }

    /**
     * Does nothing when the About screen is already on top; otherwise starts it in a new task.
     */
    public void doAbout() {
        if (getActiveForm(AboutActivity.class))
            return;
        Intent intent = new Intent(ctx, AboutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Like doPost and doLogOperation: does nothing when the screen is already on top, uses
     * menu_operations as the title when given an empty one, and passes title and status through
     * static fields before starting it in a new task.
     */
    public void doAppOperation(String title, Operation_Status operation_Status) {
        if (getActiveForm(OperationAppActivity.class))
            return;
        OperationAppActivity.TITLE = title.equals("") ? ctx.getResources().getString(R.string.menu_operations) : title;
        OperationAppActivity.STATUS = operation_Status;
        Intent intent = new Intent(ctx, OperationAppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public void doPost(String title, Operation_Status operation_Status) {
        if (getActiveForm(OperationActivity.class))
            return;
        // An empty title falls back to the menu_operations string, for example when a caller
        // passes "".
        OperationActivity.TITLE = title.equals("") ? ctx.getResources().getString(R.string.menu_operations) : title;
        OperationActivity.STATUS = operation_Status;
        Intent intent = new Intent(ctx, OperationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public void doLogOperation(String title, Operation_Status operation_Status) {
        if (getActiveForm(OperationLogActivity.class))
            return;
        // Title and status reach the log screen only through these static fields, so they must be
        // set before startActivity.
        OperationLogActivity.TITLE = title.equals("") ? ctx.getResources().getString(R.string.menu_operations) : title;
        OperationLogActivity.STATUS = operation_Status;
        Intent intent = new Intent(ctx, OperationLogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with nothing added, so the options menu has no items.
        return true;
    }
}

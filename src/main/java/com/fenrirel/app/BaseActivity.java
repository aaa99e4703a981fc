/*
 * Base screen for the app's activities: it wraps each subclass layout inside a shared
 * navigation-drawer shell with a toolbar, and keeps the user's balance shown both in a page label
 * and in the drawer header. setContentView builds the shell and the drawer menu, onStart
 * subscribes to balance changes, and onNavigationItemSelected maps the numeric item ids added in
 * InitMenu to screen launches. Several static fields are shared by all screens: ctx holds the
 * activity that most recently called setContentView, txtUserBal holds that activity's header
 * label, and RequestMainActivity tells resumed screens to close themselves. Navigation skips the
 * launch when the requested screen is already on top of the task.
 */
package com.fenrirel.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvino.lib.WebAPIAsync;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set in setContentView to the latest activity whose content was built; the navigation and
     * resource calls below all go through it, so it changes each time another subclass sets its
     * layout.
     */
    public static Context ctx;
    protected FrameLayout mainLayout;

    /**
     * While true, every subclass that resumes finishes itself; the home menu item sets it and the
     * next onCreate of any subclass clears it.
     */
    protected static boolean RequestMainActivity = false;

    /**
     * Balance line in the drawer header, reassigned by each InitMenu call, so setUserbal and
     * onResume write to whichever screen built its menu last.
     */
    public static TextView txtUserBal;
    /**
     * Stays null when the subclass layout has no lbl_balance view, which is why every write to it
     * checks for null first.
     */
    protected TextView txtBalance;

    @Override
    public void onStart() {
        super.onStart();
        txtBalance = (TextView) findViewById(R.id.lbl_balance);
        // For a USERBAL of 500 this shows the title string followed by ": (500)"; a null USERBAL
        // is concatenated as the text null.
        if (txtBalance != null)
            txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
        // A new listener is registered on every onStart; the view updates are posted through
        // runOnUiThread so they run on the main thread whichever thread reports the change.
        App.BalanceChanged(new AppBalanceChanged() {
            @Override
            public void BalanceChanged(final String bal) {
                BaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Refreshes the drawer header through MainActivity.setUserbal and then the
                        // page label; any exception is caught and dropped so it does not escape
                        // the posted runnable.
                        try {
                            MainActivity.setUserbal();
                            if (txtBalance != null)
                                txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Home navigation set this flag, so this screen closes as it comes back to the front.
        if (RequestMainActivity) {
            finish();
        }
        // No balance loaded yet: hand over to LogInMonitor.Action with the shared context.
        if (WebAPIAsync.USERBAL == null)
            LogInMonitor.Action(ctx);

        Intent intent = getIntent();
        // An EXIT extra set to true on the launching intent closes the screen; a missing extra
        // defaults to false and keeps it open.
        if (intent.getBooleanExtra("EXIT", false)) finish();

        // Rebuilds the header line from the current USERBAL, e.g. the act_your_bal string, then
        // 500, then the act_rial string, separated by spaces.
        if (txtUserBal != null)
            txtUserBal.setText(ctx.getResources().getString(R.string.act_your_bal) + " " + WebAPIAsync.USERBAL + " " + ctx.getResources().getString(R.string.act_rial));
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void setContentView(int id) {
        // The shared drawer shell is inflated first and the subclass layout is placed inside its
        // activity_content frame, so both sets of views are attached before super.setContentView
        // and the lookups below can reach either.
        DrawerLayout fullView = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_base, null);
        FrameLayout activityContainer = (FrameLayout) fullView.findViewById(R.id.activity_content);
        getLayoutInflater().inflate(id, activityContainer, true);
        super.setContentView(fullView);

        // Must be set before the font, resource and menu calls below, which all read ctx.
        ctx = this;

        txtBalance = (TextView) findViewById(R.id.lbl_balance);
        if (txtBalance != null) {
            WebAPIAsync.setAppFont(ctx, txtBalance, "a1.ttf", 24.0F);
            txtBalance.setText(ctx.getResources().getString(R.string.lyt_balance_title) + ": (" + WebAPIAsync.USERBAL + ")");
        }

        // The toolbar, its title_text, activity_container and nav_view are looked up without null
        // checks, so the shell layout must provide them.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView titleText = (TextView) toolbar.findViewById(R.id.title_text);
        WebAPIAsync.setAppFont(ctx, titleText, "a1.ttf", 24.0F);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.activity_container);
        // The toggle links the toolbar's drawer icon to the drawer; syncState aligns the icon with
        // the drawer's current state, and the toggle is kept for onConfigurationChanged.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this,mDrawerLayout,toolbar,R.string.navigation_drawer_open,R.string.navigation_drawer_close);
        drawerToggle = mDrawerToggle;
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();


        InitMenu();
    }

    protected Toolbar toolbar;
    protected DrawerLayout mDrawerLayout;
    protected NavigationView navigationView;
    protected ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new instance of any subclass clears the home-navigation flag, so resumed screens stop
        // finishing themselves.
        RequestMainActivity = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // drawerToggle is only set in setContentView, so the subclass must have built its content
        // before a configuration change arrives.
        drawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does the activity handle
        // back normally.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
            mDrawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    protected void initializeActivityLayout(int layoutResId) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutResId, null, true);
    }

    /**
     * Requires InitMenu to have run, since txtUserBal is used without a null check.
     */
    public static void setUserbal() {
        txtUserBal.setText(ctx.getResources().getString(R.string.act_your_bal) + " " + WebAPIAsync.USERBAL + " " + ctx.getResources().getString(R.string.act_rial));
    }

    private void InitMenu() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The header layout is inflated into the navigation view and filled with the user name and
        // balance from WebAPIAsync's shared values.
        View hView = View.inflate(ctx, R.layout.nav_header_main, navigationView);
        TextView txtUserName = (TextView)hView.findViewById(R.id.txt_user_name);
        txtUserName.setText(WebAPIAsync.USER_NAME);
        txtUserBal = (TextView)hView.findViewById(R.id.txt_user_bal);
        txtUserBal.setText(ctx.getResources().getString(R.string.act_your_bal) + " " + WebAPIAsync.USERBAL + " " + ctx.getResources().getString(R.string.act_rial));

        // Icons are resolved by name at runtime; getIdentifier returns 0 when no drawable has that
        // name.
        int home = ctx.getResources().getIdentifier("ic_menu_home", "drawable", ctx.getPackageName());
        int update = ctx.getResources().getIdentifier("ic_menu_update", "drawable", ctx.getPackageName());
        int query = ctx.getResources().getIdentifier("ic_menu_inqueries", "drawable", ctx.getPackageName());
        int alarm = ctx.getResources().getIdentifier("alerts", "drawable", ctx.getPackageName());
        int branch = ctx.getResources().getIdentifier("ic_menu_branch", "drawable", ctx.getPackageName());
        int user = ctx.getResources().getIdentifier("ic_menu_add_user", "drawable", ctx.getPackageName());
        int contact = ctx.getResources().getIdentifier("ic_menu_contact", "drawable", ctx.getPackageName());
        int setting = ctx.getResources().getIdentifier("ic_menu_settings", "drawable", ctx.getPackageName());
        int about = ctx.getResources().getIdentifier("ic_menu_info", "drawable", ctx.getPackageName());
        int request = ctx.getResources().getIdentifier("ic_menu_request", "drawable", ctx.getPackageName());

        // add takes group id, item id, order and title; the item id is what
        // onNavigationItemSelected switches on, e.g. item 10 (menu_request) calls doAppOperation,
        // and items with the same group id sit together.
        navigationView.getMenu().add(1, 1, 1, ctx.getResources().getString(R.string.menu_home)).setIcon(home);
        navigationView.getMenu().add(2, 2, 2, ctx.getResources().getString(R.string.menu_operation)).setIcon(update);
        navigationView.getMenu().add(2, 10, 2, ctx.getResources().getString(R.string.menu_request)).setIcon(request);
        navigationView.getMenu().add(2, 11, 2, ctx.getResources().getString(R.string.menu_operation_log)).setIcon(update);

        navigationView.getMenu().add(3, 4, 2, ctx.getResources().getString(R.string.menu_notify)).setIcon(alarm);
        navigationView.getMenu().add(3, 3, 3, ctx.getResources().getString(R.string.lyt_report_label)).setIcon(query);

        navigationView.getMenu().add(4, 5, 5, ctx.getResources().getString(R.string.menu_client)).setIcon(branch);
        navigationView.getMenu().add(4, 6, 6, ctx.getResources().getString(R.string.menu_add_client)).setIcon(user);

        navigationView.getMenu().add(5, 8, 7, ctx.getResources().getString(R.string.lyt_setting_label)).setIcon(setting);
        navigationView.getMenu().add(6, 7, 8, ctx.getResources().getString(R.string.lyt_contactus)).setIcon(contact);
        navigationView.getMenu().add(6, 9, 9, ctx.getResources().getString(R.string.lyt_about_menu)).setIcon(about);

        Menu m = navigationView.getMenu();
        int color = ctx.getResources().getColor(R.color.grayBlack);
        // Walks the top-level items and any submenu items and restyles each title; the items added
        // above have no submenus, so only the outer call applies to them.
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem, color);
                }
            }
            applyFontToMenuItem(mi, color);
        }
    }

    private void InitMenu1() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Apply Font
        Menu m = navigationView.getMenu();
        int color = ctx.getResources().getColor(R.color.grayBlack);
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem, color);
                }
            }
            applyFontToMenuItem(mi, color);
        }
    }

    private void applyFontToMenuItem(MenuItem mi, int color) {
        try {
            // The typeface is loaded from assets on every call; if loading or styling throws, the
            // item keeps its plain title.
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/generator_black.ttf");
            SpannableString mNewTitle = new SpannableString(mi.getTitle());
            // The span covers the whole title, from 0 to its length (0 to 4 for a four-character
            // title), and the inclusive flags extend it to text inserted at either end.
            mNewTitle.setSpan(new CustomTypefaceSpan("", font, color), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            mi.setTitle(mNewTitle);
        } catch (Exception e) {
        }
    }

    /**
     * Reports whether the task's top activity is the given class, comparing names
     * case-insensitively; it closes the drawers either way and returns false if the lookup throws.
     */
    private boolean getActiveForm(Class classname) {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
            // getRunningTasks(1) asks for the front task only; an empty list makes get(0) throw,
            // which lands in the false branch.
            String s = am.getRunningTasks(1).get(0).topActivity.getClassName();
            String s1 = classname.getName();
            boolean bExists = s.toUpperCase().equals(s1.toUpperCase());
            mDrawerLayout.closeDrawers();
            return bExists;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        new DBHelper(ctx);

        int id = item.getItemId();
        Intent intent;
        // Copies the title into a plain String, dropping the font span from InitMenu, so the
        // launched screen gets only the text.
        String title = new SpannableString(item.getTitle()).toString();
        // Handle navigation view item clicks here.
        if (id == 1) {
            // Flags every resumed subclass to finish, then closes the current one; the next
            // onCreate clears the flag again.
            RequestMainActivity = true;
            ((Activity) ctx).finish();
            mDrawerLayout.closeDrawers();
            return false;
        } else if (id == 2) {
            // Items 2, 10 and 11 go through helpers that do their own already-on-top check and
            // return nothing.
            doPost(title,com.valvino.lib.DBHelper.Operation_Status.none);
            mDrawerLayout.closeDrawers();
            return false;
        } else if (id == 3) {
            if (getActiveForm(ReportActivity.class)) return true;
            ReportActivity.TITLE = title;
            intent = new Intent(ctx, ReportActivity.class);
            ctx.startActivity(intent);
            mDrawerLayout.closeDrawers();
            return false;
        } else if (id == 4) {
            if (getActiveForm(NotificationActivityAction.class)) return true;
            doNotification();
            mDrawerLayout.closeDrawers();
            return false;
        } else if (id == 5) {
            if (getActiveForm(mgr_UsersActivity.class)) return true;
            mgr_UsersActivity.TITLE = ctx.getResources().getString(R.string.act_users_list);
            intent = new Intent(ctx, mgr_UsersActivity.class);
            ctx.startActivity(intent);
            mDrawerLayout.closeDrawers();
            return false;
        } else if (id == 6) {
            if (getActiveForm(mgr_UserActivity.class)) return true;
            mgr_UserActivity.TITLE = ctx.getResources().getString(R.string.act_add_user_tab);
            intent = new Intent(ctx, mgr_UserActivity.class);
            ctx.startActivity(intent);
            mDrawerLayout.closeDrawers();
            return false;
        } else if (id == 7) {
            if (getActiveForm(ContactActivity.class)) return true;
            intent = new Intent(ctx, ContactActivity.class);
            ctx.startActivity(intent);
            mDrawerLayout.closeDrawers();
            return false;
        } else if (id == 8) {
            if (getActiveForm(SystemActivity.class)) return true;
            SystemActivity.TITLE = ctx.getResources().getString(R.string.lyt_personal_info);
            // Two assignments in a row: SystemActivity ends up with the lyt_change_lang string as
            // its title.
            SystemActivity.TITLE = ctx.getResources().getString(R.string.lyt_change_lang);
            intent = new Intent(ctx, SystemActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            mDrawerLayout.closeDrawers();
            return false;
        } else if (id == 9) {
            if (getActiveForm(AboutActivity.class)) return true;
            doAbout();
            mDrawerLayout.closeDrawers();
            return false;
        } else if (id == 10) {
            doAppOperation(title,com.valvino.lib.DBHelper.Operation_Status.none);
            mDrawerLayout.closeDrawers();
            return false;
        } else if (id == 11) {
            doLogOperation(title,com.valvino.lib.DBHelper.Operation_Status.none);
            mDrawerLayout.closeDrawers();
            return false;
        }

        return false;
    }

    private void doNotification() {
        // The Handler is bound to the thread that calls doNotification, the main thread when a
        // menu item is tapped, so handleMessage runs there after the worker's pause.
        final Handler HH = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String result = new DBHelper(ctx).GetNotification();
                // An empty notification string shows a long toast instead of opening the list.
                if (!result.equals("")) {
                    // The list is parsed only while iLIST is null; once filled it is reused, and
                    // later results are not parsed into it.
                    if (NotificationActivityAction.iLIST == null) {
                        NotificationActivityAction.iLIST = new ArrayList<>();
                        String[][] imgs = WebAPIAsync.NotificationParser(result);
                        for (int i = 0; i < imgs.length; i++) {
                            NotificationActivityAction.iLIST.add(imgs[i]);
                        }
                    }
                    Intent intent = new Intent(ctx, NotificationActivityAction.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                } else {
                    Toast.makeText(ctx, "لا توجد اي اشعارات جديدة", Toast.LENGTH_LONG).show();
                }
            }
        };

        // Waits half a second off the main thread, then sends an empty message; an interrupted
        // sleep still sends it.
        Thread t = new Thread() {
            public void run() {
                try {
                    sleep(500);
                } catch (Exception e) {
                }
                HH.sendEmptyMessage(0);
            }
        };
        t.start();
    }

    /**
     * An empty title falls back to menu_operations; title and status go to the screen through
     * static fields set before the launch, not as intent extras.
     */
    public void doAppOperation(String mTitle,com.valvino.lib.DBHelper.Operation_Status iStatus) {
        if (getActiveForm(OperationAppActivity.class)) return;
        OperationAppActivity.TITLE = (mTitle.equals("") ? ctx.getResources().getString(R.string.menu_operations) : mTitle);
        OperationAppActivity.STATUS = iStatus;
        Intent intent = new Intent(ctx, OperationAppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Same pattern as doAppOperation, aimed at OperationLogActivity.
     */
    public void doLogOperation(String mTitle,com.valvino.lib.DBHelper.Operation_Status iStatus) {
        if (getActiveForm(OperationLogActivity.class)) return;
        OperationLogActivity.TITLE = (mTitle.equals("") ? ctx.getResources().getString(R.string.menu_operations) : mTitle);
        OperationLogActivity.STATUS = iStatus;
        Intent intent = new Intent(ctx, OperationLogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Same pattern as doAppOperation, aimed at OperationActivity; menu item 2 uses it.
     */
    public void doPost(String mTitle,com.valvino.lib.DBHelper.Operation_Status iStatus) {
        if (getActiveForm(OperationActivity.class)) return;
        OperationActivity.TITLE = (mTitle.equals("") ? ctx.getResources().getString(R.string.menu_operations) : mTitle);
        OperationActivity.STATUS = iStatus;
        Intent intent = new Intent(ctx, OperationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public void doAbout() {
        if (getActiveForm(AboutActivity.class)) return;
        Intent intent = new Intent(ctx, AboutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    private void logOut() {
        // Marks MainActivity as logging out before opening LogInActivity in a new task.
        MainActivity.isLogOut = true;
        Intent intent = new Intent(ctx, LogInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

}

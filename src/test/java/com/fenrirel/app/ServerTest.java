package com.fenrirel.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import org.junit.After;
import org.junit.Before;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * Base of the tests that talk to the stand-in server: one server with fresh seed state for each
 * test class on a free loopback port, and the app pointed at it through its settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(0).start();
        System.setProperty("app.soap.url", server.soapUrl());
        System.setProperty("app.rest.url", "http://127.0.0.1:" + server.port() + "/api/");
        System.setProperty("app.ping.host", "127.0.0.1");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshState() throws Exception {
        // The app leaves data bases and cursors open; their leak reports would flood the output.
        CloseGuard.setEnabled(false);
        server.reset();
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void allowExit() {
        System.setSecurityManager(null);
    }

    static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.READ_PHONE_STATE);
    }

    /** Starts the launcher with all permissions granted and returns the screen it opens. */
    static Intent launch() {
        grantAll();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Turns the app's System.exit (sign-out and restart) into an exception, so the JVM lives on. */
    static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }

    /** Runs the main looper, where the server replies arrive, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The text of the newest dialog's message view (the app's alerts use dialog_basic). */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView v = d == null ? null : (TextView) d.findViewById(R.id.txt_message);
        return v == null ? null : v.getText().toString();
    }

    /** Runs the looper until the app starts the given screen and returns its Intent; other started screens are dropped. */
    static Intent started(Class<?> screen) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Registers this device for the agent on the registration screen; returns the login screen the restart opens. */
    static Intent register(String id, String pin) {
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, launch()).setup().get();
        ((EditText) r.findViewById(R.id.txt_userid)).setText(id);
        ((EditText) r.findViewById(R.id.txt_pincode)).setText(pin);
        ((EditText) r.findViewById(R.id.txt_confpin)).setText(pin);
        trapExit();
        r.findViewById(R.id.btn_save).performClick();
        started(SplashActivity.class);
        return launch();
    }

    /** Types the PIN on the login screen, ticks "save password" as asked, and clicks log in. */
    static LogInActivity logIn(Intent login, String pin, boolean save) {
        LogInActivity l = Robolectric.buildActivity(LogInActivity.class, login).setup().get();
        ((EditText) l.findViewById(R.id.txt_password)).setText(pin);
        ((CheckBox) l.findViewById(R.id.chk_save_pwd)).setChecked(save);
        l.findViewById(R.id.btn_login).performClick();
        return l;
    }

    /** Register, log in and sync: the home screen with its tiles loaded. */
    static MainActivity home(String id, String pin) {
        logIn(register(id, pin), pin, false);
        MainActivity m = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        waitFor(() -> ((ViewGroup) m.findViewById(R.id.tableView1)).getChildCount() > 0);
        return m;
    }

    /** First column of each row of a query on the app's data base (idata.sqlite). */
    static List<String> rows(String sql, String... args) {
        List<String> out = new ArrayList<>();
        String path = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/row/idata.sqlite";
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }
}

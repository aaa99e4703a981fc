package com.fenrirel.app;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valvino.lib.WebAPIAsync;

import java.io.IOException;

/**
 * Launcher: asks for the permissions, puts the asset databases in place, then opens sign-up when
 * no verified user exists on this device, otherwise the login screen.
 */
public class SplashActivity extends MPermissionsActivity {

    /**
     * Set by MPermissionsActivity once the start-up permissions are granted.
     */
    public static boolean isGranted;
    private boolean isStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Its preferences hold the agent and the hidden login, so it must be the same Activity
        // at every start.
        App.SP_CONTEXT = this;
        WebAPIAsync.loadLocale(this);
        WebAPIAsync.toGetAgent(this);
        WebAPIAsync.CONTEXT = this;
        // Code 2: already granted comes back as permissionSuccess(3), an answer as 2.
        requestPermission(new String[]
                {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET
                        , Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE}
                , 2);
    }

    @Override
    public void permissionSuccess(int requestCode) {
        super.permissionSuccess(requestCode);
        Start();
    }

    /**
     * A refusal still opens the app; each screen asks again for what it needs.
     */
    @Override
    public void permissionFail(int requestCode) {
        super.permissionFail(requestCode);
        Start();
    }

    private void Start() {
        if (isStarted) return;
        isStarted = true;
        DBHelper db = new DBHelper(this);
        try {
            db.CopyAppDataBaseFromAsset(this);
            DBHelper.CopyAccDataBaseFromAsset(this);
        } catch (IOException e) {
            Log.e("SplashActivity", "database copy failed: " + e.getMessage());
        }
        Intent intent;
        // isRegisted() is true when no verified user exists.
        if (new DBHelper(this).isRegisted()) {
            RegisterActivity.isOtherAccount = false;
            intent = new Intent(this, RegisterActivity.class);
        } else {
            intent = new Intent(this, LogInActivity.class);
        }
        startActivity(intent);
        finish();
    }
}

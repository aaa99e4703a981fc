package com.fenrirel.app;

import android.app.Application;
import android.content.Context;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.valvino.lib.WebAPIAsync;

import org.json.JSONObject;

import java.io.File;

/**
 * Application: holds the generic SOAP method name, the push user id and the balance listener,
 * and points the server addresses and the connection check at the configured hosts.
 */
public class App extends Application {

    /**
     * SOAP method that carries every operation chosen by the tokens (LogIn2, Synch, TRQuery, ...).
     * Replies come back as iService + "Response".
     */
    public static String iService = "Service";
    /**
     * Push user id, sent to the server with login and sign-up. Stays "" until the push service
     * reports it.
     */
    public static String UserId = "";
    /**
     * The start-up Activity; its preferences keep the agent and the hidden login.
     */
    public static Context SP_CONTEXT;
    public static App INSTANCE;
    /**
     * Only the last registered listener is kept.
     */
    private static AppBalanceChanged balanceListener;

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;

        // Server addresses come from settings, so no run reaches a fixed public host.
        String soapUrl = System.getProperty("app.soap.url", "http://127.0.0.1:8088/Service.svc");
        String restUrl = System.getProperty("app.rest.url", "http://127.0.0.1:8088/api/");
        WebAPIAsync.SOAP_URL = soapUrl;
        WebAPIAsync.URL_ORG = soapUrl;
        WebAPIAsync.URL_BACK1 = soapUrl;
        WebAPIAsync.URL_BACK2 = soapUrl;
        com.cyvatix.lib.WebSet.SOAP_URL = restUrl;
        com.cyvatix.lib.WebAPI.SOAP_URL = restUrl;

        // The connection check pings this host with this command.
        String defaultPing = new File("/system/bin/ping").exists() ? "/system/bin/ping" : "ping";
        WebAPIAsync.PING_CMD = System.getProperty("app.ping.cmd", defaultPing);
        WebAPIAsync.PING_HOST = System.getProperty("app.ping.host", "127.0.0.1");

        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new MyNotificationOpenedHandler())
                .setNotificationReceivedHandler(new OneSignal.NotificationReceivedHandler() {
                    @Override
                    public void notificationReceived(OSNotification notification) {
                        // A push may carry the agent's new balance in its "balance" data key.
                        // It is taken only while logged in: a null USERBAL means logged out.
                        JSONObject data = notification.payload.additionalData;
                        if (data == null || WebAPIAsync.USERBAL == null) return;
                        String bal = data.optString("balance", "");
                        if (bal.trim().equals("")) return;
                        WebAPIAsync.USERBAL = bal;
                        AppBalanceChanged l = balanceListener;
                        if (l != null) {
                            try {
                                l.BalanceChanged(bal);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                })
                .init();
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                if (userId != null)
                    UserId = userId;
            }
        });
    }

    public static Context getContext() {
        return INSTANCE;
    }

    public static void BalanceChanged(AppBalanceChanged listener) {
        balanceListener = listener;
    }
}

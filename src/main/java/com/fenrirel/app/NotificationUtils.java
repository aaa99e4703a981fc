/*
 * Makes notification builders that post on the app's channel on Android 8 and later, and plainly
 * on older versions. The constructor registers the channel before any builder is used.
 */
package com.fenrirel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

/**
 * Builds local notifications; from Android 8 they go through the app's own channel.
 */
public class NotificationUtils extends ContextWrapper {

    public static final String ANDROID_CHANNEL_ID = "com.fenrirel.app.ANDROID";
    private NotificationManager mManager;

    public NotificationUtils(Context base) {
        super(base);
        // Registering runs on every construction; registering the same id again is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(ANDROID_CHANNEL_ID,
                    getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getManager().createNotificationChannel(channel);
        }
    }

    public NotificationManager getManager() {
        // The service is looked up on first use and then cached.
        if (mManager == null)
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        return mManager;
    }

    public Notification.Builder getAndroidChannelNotification(String title, String body) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder = new Notification.Builder(getApplicationContext(), ANDROID_CHANNEL_ID);
        else
            builder = new Notification.Builder(getApplicationContext());
        return builder.setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true);
    }
}

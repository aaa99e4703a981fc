// Stand-in for the OneSignal push SDK (a push service that cannot be had here): only the members this app calls.
// A push arrives here as an Intent with the extras "title", "body" and "custom" (JSON additional data).
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import org.json.JSONObject;

public abstract class NotificationExtenderService extends Service {
    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
        public Integer androidNotificationId;
    }

    private static int lastId;
    private OSNotificationReceivedResult current;

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        current = new OSNotificationReceivedResult();
        current.payload = new OSNotificationPayload();
        if (intent != null) {
            current.payload.title = intent.getStringExtra("title");
            current.payload.body = intent.getStringExtra("body");
            try {
                String custom = intent.getStringExtra("custom");
                current.payload.additionalData = custom == null ? null : new JSONObject(custom);
            } catch (Exception e) {
                current.payload.additionalData = null;
            }
        }
        if (OneSignal.receivedHandler != null) {
            OSNotification notification = new OSNotification();
            notification.payload = current.payload;
            OneSignal.receivedHandler.notificationReceived(notification);
        }
        if (!onNotificationProcessing(current)) displayNotification(new OverrideSettings());
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    protected OSNotificationDisplayedResult displayNotification(OverrideSettings settings) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel("push", "push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "push")
                .setSmallIcon(getApplicationInfo().icon)
                .setAutoCancel(true);
        if (current != null) {
            builder.setContentTitle(current.payload.title).setContentText(current.payload.body);
        }
        if (settings.extender != null) builder = settings.extender.extend(builder);
        OSNotificationDisplayedResult result = new OSNotificationDisplayedResult();
        result.androidNotificationId = settings.androidNotificationId != null ? settings.androidNotificationId : ++lastId;
        nm.notify(result.androidNotificationId, builder.build());
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

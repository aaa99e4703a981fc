// Stand-in for the OneSignal push SDK (a push service that cannot be had here): only the members this app calls.
// A push arrives here as an Intent with the extras "title", "body" and "custom" (JSON additional data).
package com.onesignal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
    private Intent push;

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    /** The payload a push Intent carries ("title", "body" and the JSON "custom"). */
    static OSNotificationPayload payloadOf(Intent intent) {
        OSNotificationPayload payload = new OSNotificationPayload();
        if (intent != null) {
            payload.title = intent.getStringExtra("title");
            payload.body = intent.getStringExtra("body");
            try {
                String custom = intent.getStringExtra("custom");
                payload.additionalData = custom == null ? null : new JSONObject(custom);
            } catch (Exception e) {
                payload.additionalData = null;
            }
        }
        return payload;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        push = intent == null ? new Intent() : intent;
        current = new OSNotificationReceivedResult();
        current.payload = payloadOf(intent);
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
        Notification n = builder.build();
        // A tap opens the SDK's screen with the push; it calls the app's opened handler, then fires
        // the tap target the app's extender set, if any.
        Intent open = new Intent(push).setClass(this, NotificationOpenedActivity.class)
                .putExtra("app", n.contentIntent);
        n.contentIntent = PendingIntent.getActivity(this, result.androidNotificationId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(result.androidNotificationId, n);
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// Stand-in for the OneSignal push SDK (a push service that cannot be had here): the screen a tap on a
// displayed push opens. It hands the push to the app's opened handler, fires the app's own tap target
// (the Intent extra "app") if it has one, and closes.
package com.onesignal;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Bundle;

public class NotificationOpenedActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (OneSignal.openedHandler != null) {
            OSNotificationOpenResult result = new OSNotificationOpenResult();
            result.notification = new OSNotification();
            result.notification.payload = NotificationExtenderService.payloadOf(getIntent());
            result.action = new OSNotificationAction();
            result.action.type = OSNotificationAction.ActionType.Opened;
            OneSignal.openedHandler.notificationOpened(result);
        }
        PendingIntent app = getIntent().getParcelableExtra("app");
        try {
            if (app != null) app.send();
        } catch (PendingIntent.CanceledException ignored) {
        }
        finish();
    }
}

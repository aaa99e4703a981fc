/*
 * Customizes each OneSignal push before it is shown. onNotificationProcessing builds override
 * settings whose extender sets the launcher icon, a tap action that opens
 * NotificationActivityAction, lights, the default sound and a color. It then displays the
 * notification itself through displayNotification and logs the Android id.
 */
package com.fenrirel.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationDisplayedResult;
import com.onesignal.OSNotificationReceivedResult;

import java.math.BigInteger;

public class MyNotificationExtenderService extends NotificationExtenderService {
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {

        OverrideSettings overrideSettings = new OverrideSettings();
        overrideSettings.extender = new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                Bitmap bitmapIcon = BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.ic_launcher);
                builder.setLargeIcon(bitmapIcon);

                Intent intent = new Intent(getApplicationContext(), NotificationActivityAction.class);
                // The current time cast to int serves as the request code, so each notification
                // gets its own PendingIntent instead of matching an earlier one. FLAG_ONE_SHOT
                // lets the intent fire only once.
                builder.setContentIntent(PendingIntent.getActivity(App.INSTANCE, (int) System.currentTimeMillis(),
                        intent, PendingIntent.FLAG_ONE_SHOT));
                // The lights stay on for 1000 ms and off for 2000 ms.
                builder.setLights(0xFFB71C1C,1000,2000);
                // The color returned below is parsed with BigInteger because the eight-digit hex
                // value exceeds int's range for Integer.parseInt. intValue keeps the low 32 bits
                // as the ARGB int.
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                // Sets the notification color to blue
                return builder.setColor(new BigInteger("FF0000FF", 16).intValue());
            }
        };



        OSNotificationDisplayedResult displayedResult = displayNotification(overrideSettings);
        Log.d("MutarrebMobily", "Notification displayed with id: " + displayedResult.androidNotificationId);

        // Returning true tells the SDK that this service handled the display, so the SDK does not
        // show its own copy.
        return true;
    }
}

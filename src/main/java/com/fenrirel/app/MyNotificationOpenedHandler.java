/*
 * Handles taps on OneSignal notifications. The payload's additionalData chooses which screen opens
 * through its activityToBeOpened value. A press on an action button is logged, and for two known
 * ids it is also shown as a toast.
 */
package com.fenrirel.app;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class MyNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {

        OSNotificationAction.ActionType actionType = result.action.type;
        JSONObject data = result.notification.payload.additionalData;
        String customKey;

        // Without additional data, no screen is opened at all.
        if (data != null) {
                // optString with a null fallback gives null when the key is absent.
                customKey = data.optString("activityToBeOpened", null);

                    // AnotherActivity opens LogInActivity. MainActivity, any other value or a
                    // missing key opens MainActivity.
                    if(customKey != null && customKey.equals("AnotherActivity")){
                        Log.i("MutarrebMobily", "customkey set with value: " + customKey);
                        Intent intent = new Intent(App.getContext(), LogInActivity.class);
                        // NEW_TASK is needed because the start comes from the application context,
                        // not an activity. REORDER_TO_FRONT brings an existing instance forward
                        // instead of stacking another.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                        App.getContext().startActivity(intent);
                    }else if (customKey != null && customKey.equals("MainActivity")) {
                    Log.i("MutarrebMobily", "customkey set with value: " + customKey);
                    Intent intent = new Intent(App.getContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getContext().startActivity(intent);
                }
                        else {
                            Intent intent = new Intent(App.getContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getContext().startActivity(intent);}
        }

        // ActionTaken means one of the notification's buttons was pressed rather than its body.
        // Ids other than the two below are only logged.
        if (actionType == OSNotificationAction.ActionType.ActionTaken) {
            Log.i("MutarrebMobily", "Button pressed with id: " + result.action.actionID);

            if (result.action.actionID.equals("ActionOne"))
                Toast.makeText(App.getContext(),
                        "ActionOne Button was pressed",
                        Toast.LENGTH_LONG)
                        .show();
            else if (result.action.actionID.equals("ActionTwo"))
                Toast.makeText(App.getContext(),
                        "ActionTwo Button was pressed",
                        Toast.LENGTH_LONG)
                        .show();
        }
    }
}

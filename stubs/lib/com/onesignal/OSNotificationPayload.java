// Stand-in for the OneSignal push SDK (a push service that cannot be had here): only the members this app calls.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String title;
    public String body;
    public JSONObject additionalData;
}

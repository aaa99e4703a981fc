// Stand-in for the OneSignal push SDK (a push service that cannot be had here): only the members this app calls.
package com.onesignal;

public class OSNotificationAction {
    public enum ActionType { Opened, ActionTaken }

    public ActionType type;
    public String actionID;
}

package com.fenrirel.app;

/**
 * Receives the comma-terminated ids ("7,12,") of the messages ticked to hide on NotificationActivity.
 */
interface Notificationistener
{
    void HideSelected(String hideIDs);
}

// Stand-in for the OneSignal push SDK (a push service that cannot be had here): only the members this app calls.
// The player id is a device-local random id kept in the app's preferences; nothing goes on the network.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OneSignal {
    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    static Context context;
    static NotificationOpenedHandler openedHandler;
    static NotificationReceivedHandler receivedHandler;

    public static class Builder {
        private final Context ctx;
        private NotificationOpenedHandler handler;
        private NotificationReceivedHandler received;

        Builder(Context ctx) {
            this.ctx = ctx;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler received) {
            this.received = received;
            return this;
        }

        /**
         * This init only keeps the context and handlers. The real SDK also registers the device
         * with OneSignal's servers.
         */
        public void init() {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            openedHandler = handler;
            receivedHandler = received;
        }
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static void idsAvailable(IdsAvailableHandler handler) {
        if (context == null) return;
        SharedPreferences sp = context.getSharedPreferences("onesignal", Context.MODE_PRIVATE);
        String id = sp.getString("player_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("player_id", id).apply();
        }
        // This stub always passes null as the registration id, and its player id never reaches any
        // server.
        handler.idsAvailable(id, null);
    }
}

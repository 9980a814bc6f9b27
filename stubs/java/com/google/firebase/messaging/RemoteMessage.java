/* Stand-in for Firebase Cloud Messaging's message (see FirebaseMessagingService). */
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    private final Bundle data;

    RemoteMessage(Bundle data) {
        this.data = data;
    }

    /**
     * Never null here, unlike the library, which returns null for a message without a
     * notification.
     */
    public Notification getNotification() {
        return new Notification();
    }

    public class Notification {
        public String getTitle() {
            return data.getString("gcm.notification.title");
        }

        public String getBody() {
            return data.getString("gcm.notification.body");
        }
    }
}

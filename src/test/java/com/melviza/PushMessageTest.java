/*
 * Starts the messaging service with a push Intent that carries a notification title and body. It
 * then checks that the posted notice copies both and opens MainActivity when tapped. The messaging
 * base class turns the service's start command into onMessageReceived.
 */
package com.melviza;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A push message. */
public class PushMessageTest extends AppTest {

    @Test
    public void deliveredMessageBecomesANoticeThatOpensTheMainScreen() {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, MyFirebaseMessagingService.class)
                .putExtra("gcm.notification.title", "Healing tonight").putExtra("gcm.notification.body", "Join us at 8pm");
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        // Reads the notice posted under id 0 with no tag, so the service must post its notice with
        // that id.
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Healing tonight", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Join us at 8pm", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}

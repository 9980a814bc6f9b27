/*
 * Shows each incoming Firebase message's notification title and body as a system notification that
 * opens MainActivity when tapped.
 */
package com.melviza;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private void showNotification(String title, String body) {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the tap intent be used only once; CLEAR_TOP reuses an existing
        // MainActivity in the task.
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT);
        // Posted under notification id 0, so each new message replaces the previous one, and it
        // shares that id with the mass healing reminder posted by Service.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setColor(getResources().getColor(R.color.colorAccent))
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/notification"))
                .setContentIntent(pi);
        ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, builder.build());

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the notification part of the message is used; data fields are ignored.
        showNotification(
                message.getNotification().getTitle(),
                message.getNotification().getBody());
    }
}

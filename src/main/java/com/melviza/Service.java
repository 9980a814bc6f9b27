/*
 * Started service that turns alarm broadcasts from Receiver into notifications. Receiver picks the
 * kind through the key it sets: healingcompleteService shows a completion notice and clears the
 * saved healing day, while masshealingService shows the daily reminder only if the current time is
 * close to the given local time. It keeps no state between starts and cannot be bound.
 */
package com.melviza;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

public class Service extends android.app.Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The healing-complete key is checked first, so an intent carrying both keys shows only
        // that notification, and an intent carrying neither does nothing.
        if (intent.getExtras().containsKey("healingcompleteService")) {
            showHealingCompleteNotification();
        } else if (intent.getExtras().containsKey("masshealingService")) {
            showMassHealingNotification(
                    intent.getExtras().getInt("nativeHour"),
                    intent.getExtras().getInt("nativeMinute"),
                    intent.getExtras().getInt("nativeAMPM")
            );
        }
        // The service is not restarted after being killed, since each start only posts one
        // notification.
        return START_NOT_STICKY;
    }

    private void showHealingCompleteNotification() {
        // NO_HISTORY keeps the feedback screen off the back stack once left, and NEW_TASK allows
        // starting an activity from a service context.
        Intent intent = new Intent(this, HealingCompleteActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Notification id 1 and request code 1 keep this apart from the mass healing notification,
        // which uses 0; FLAG_CANCEL_CURRENT replaces any earlier pending intent.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "general_healing")
                        .setSmallIcon(R.drawable.ic_notif)
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/notification"))
                        .setColor(getResources().getColor(R.color.colorAccent))
                        .setContentTitle("Your healing has been conducted")
                        .setContentText("Tap to tell us how you feel")
                        .setContentIntent(PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        // Removing the saved day stops Receiver from re-arming this alarm on later broadcasts.
        PreferenceManager.getDefaultSharedPreferences(Service.this).edit().remove("healing_yeardate").apply();
        ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, builder.build());
    }

    private void showMassHealingNotification(int hour, int minute, int amPm) {
            // Shows the notification only from 3 minutes before to 7 minutes after the reminder time.
            Calendar now = Calendar.getInstance();
            // Both bounds are built on today's date from the 12-hour fields; a 10:00pm reminder
            // gives start 9:57pm and end 10:07pm, so it shows if delivered at 10:00pm and is
            // dropped if delivered at 10:15pm.
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR, hour);
            start.set(Calendar.MINUTE, minute);
            start.set(Calendar.AM_PM, amPm);
            start.add(Calendar.MINUTE, -3);

            Calendar end = Calendar.getInstance();
            end.set(Calendar.HOUR, hour);
            end.set(Calendar.MINUTE, minute);
            end.set(Calendar.AM_PM, amPm);
            end.add(Calendar.MINUTE, 7);

            // compareTo > -1 means now is at or after start and < 1 means now is at or before end,
            // so both ends are inclusive.
            if (now.compareTo(start) > -1 && now.compareTo(end) < 1) {
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(this, "mass_healing")
                                .setSmallIcon(R.drawable.ic_notif)
                                .setAutoCancel(true)
                                .setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/notification"))
                                .setColor(getResources().getColor(R.color.colorAccent))
                                .setContentTitle("Mass Healing at " + (hour == 0 ? 12 : hour) + ":" + (minute < 10 ? "0" : "") + minute +
                                        (amPm == 0 ? "am" : "pm"))
                                .setContentText("Begins in the next minute")
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MassHealingActivity.class), 0));
                ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, builder.build());
            }
    }

    /**
     * Binding is not supported, so null is returned to any client.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

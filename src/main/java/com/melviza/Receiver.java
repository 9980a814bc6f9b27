/*
 * Broadcast entry point for the app's alarms. It forwards mass healing and healing-complete alarms
 * to Service as start commands. Any other broadcast is treated as a cue to re-arm the saved alarms
 * from preferences, and the branch is chosen only by which extra key the intent carries.
 */
package com.melviza;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class Receiver  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras().containsKey("masshealing")) {
            Intent i = new Intent(context, Service.class);
            // Values are read as objects and parsed from their text, so both integer and
            // numeric-string extras are accepted.
            i.putExtra("nativeHour", Integer.parseInt(intent.getExtras().get("nativeHour").toString()));
            i.putExtra("nativeMinute", Integer.parseInt(intent.getExtras().get("nativeMinute").toString()));
            i.putExtra("nativeAMPM", Integer.parseInt(intent.getExtras().get("nativeAMPM").toString()));
            // Service chooses which notification to show by this key.
            i.putExtra("masshealingService", true);
            context.startService(i);
        } else if (intent.getExtras().containsKey("healingcomplete")) {
            Intent i = new Intent(context, Service.class);
            i.putExtra("healingcompleteService", true);
            context.startService(i);
        } else {
            // Any other broadcast: reschedule the saved alarms
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The daily reminder is re-armed only when the user has it enabled, using the local
            // time MainActivity saved.
            if (prefs.getBoolean("mass_healing_reminder", false)) {
                // Schedule the next reminder for mass healing
                int hour = prefs.getInt("nativeHour", -1);
                int minute = prefs.getInt("nativeMinute", -1);
                int amPm = prefs.getInt("nativeAMPM", -1);
                AppUtils.scheduleMassHealingReminder(context, hour, minute, amPm);
            }
            // healing_yeardate exists only until Service shows the healing-complete notification
            // and removes it.
            if (prefs.contains("healing_yeardate")) {
                // Schedule the healing complete alarm at 8pm on the saved day
                Calendar calendar = Calendar.getInstance();
                // This is the day of the current year; seconds and milliseconds stay as in the
                // current time, so 45 gives the 45th day of this year at 20:00.
                calendar.set(Calendar.DAY_OF_YEAR, prefs.getInt("healing_yeardate", -1));
                calendar.set(Calendar.HOUR_OF_DAY, 20);
                calendar.set(Calendar.MINUTE, 0);
                Intent healingCompleteIntent = new Intent(context, Receiver.class);
                healingCompleteIntent.putExtra("healingcomplete", true);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // RTC does not wake the device; request code 1 keeps this PendingIntent apart from
                // the code 0 used when cancelling the mass healing alarm.
                alarmManager.set(AlarmManager.RTC,
                        calendar.getTimeInMillis(),
                        PendingIntent.getBroadcast(context, 1, healingCompleteIntent, 0)
                );
            }
        }
    }
}

/*
 * Screen that explains the daily mass healing, shows its local time from preferences, and lets the
 * user turn the daily reminder on or off. The checkbox writes mass_healing_reminder and then
 * either schedules the reminder through AppUtils or cancels the alarm here, using time values read
 * once in setupView. It also shows an enlarged image in a dialog and opens or installs a companion
 * meditation app.
 */
package com.melviza;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

public class MassHealingActivity extends AppCompatActivity {

    /**
     * Cancelling matches a PendingIntent for Receiver with request code 0 and an equal intent;
     * extras take no part in that match, so they are set only to mirror the scheduled intent.
     */
    private void cancelAlarm(int hour, int minute, int amPm) {
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(MassHealingActivity.this, Receiver.class);
        intent.putExtra("nativeHour", hour);
        intent.putExtra("nativeMinute", minute);
        intent.putExtra("nativeAMPM", amPm);
        intent.putExtra("masshealing", true);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(MassHealingActivity.this, 0, intent, 0);
        manager.cancel(pendingIntent);
    }

    private void setupView() {
        // Reads the mass healing time saved in the local timezone
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MassHealingActivity.this);
        final int hour = prefs.getInt("nativeHour", -1);
        final int minute = prefs.getInt("nativeMinute", -1);
        final int ampm = prefs.getInt("nativeAMPM", -1);

        // Example: hour 10, minute 5, ampm 1 gives "That's 10:05pm in your timezone."; an hour of
        // 0 is shown as 12.
        String localTime = "That's " + (hour == 0 ? 12 : hour) + ":";
        if (minute < 10) {
            localTime += "0";
        }
        localTime += minute + (ampm == 0 ? "am" : "pm") + " in your timezone.";
        String content = "Every day at 4:30pm GMT, our community offers 10 minutes of mass healing. " + localTime + " During this time, there's a lot of healing energy available for all those who desire it.";

        ((TextView) findViewById(R.id.mainText)).setText(content);

        CheckBox cbDailyReminder = ((CheckBox) findViewById(R.id.cb_dailyReminder));

        // Check if daily checkbox is checked in sharedpreferences.
        cbDailyReminder.setChecked(prefs.getBoolean("mass_healing_reminder", false));

        // The listener keeps the hour, minute and ampm read above; later preference changes are
        // not seen until setupView runs again.
        cbDailyReminder.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Receiver reads this flag to decide whether to re-arm the reminder, so it
                        // is saved before scheduling or cancelling.
                        prefs.edit().putBoolean("mass_healing_reminder", isChecked).apply();
                        if (isChecked) {
                            AppUtils.scheduleMassHealingReminder(MassHealingActivity.this, hour, minute, ampm);
                        } else {
                            cancelAlarm(hour, minute, ampm);
                        }
                    }
                }
        );
    }

    /**
     * Builds a padded ImageView at runtime and shows it as the only content of a plain dialog.
     */
    public void imageZoom(View view) {
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.hands);
        iv.setPadding(8, 8, 8, 8);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        new AlertDialog.Builder(this)
                .setView(iv)
                .create()
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mass_healing);
        setupView();
        AppUtils.trackScreen(getApplication(), "MassHealingActivity");
        AppUtils.logEvent(this, "MassHealingActivity");
    }


    public void onDownloadAppClicked(View view) {
        String eventName;
        // Opens the meditation app if it is installed, otherwise its store listing with a referrer
        // tag, and logs a different event name for each path.
        if (AppUtils.isAppInstalled(this, "com.meditation.elevenminute")) {
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.meditation.elevenminute");
            startActivity(intent);
            eventName = "LetsMeditateOpen";
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.meditation.elevenminute" + "&referrer=utm_source%3Dhealme")));
            eventName = "LetsMeditatePlayStore";

        }
        AppUtils.logEvent(this, eventName);
    }
}

/*
 * Main screen that navigates through a floating action menu, saves the local time of the daily
 * mass healing and schedules its reminder, and checks whether this device has a pending healing
 * request. On create it first computes the reminder time and writes it to default shared
 * preferences under nativeHour, nativeMinute and nativeAMPM, which MassHealingActivity and
 * Receiver later read back. It then starts TimeZoneFetchTask, which fetches the current server
 * time and resolves a Firebase Storage file for that time. The healing-complete alarm is scheduled
 * only if that file's text contains this device's id.
 */
package com.melviza;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    SharedPreferences preferences;

    private void scheduleReminder() {
        //Manages global sharedpreferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // On first launch the reminder defaults to on, so the check below passes unless the user
        // has since turned it off.
        if (!preferences.contains("mass_healing_reminder")) {
            preferences.edit().putBoolean("mass_healing_reminder", true).apply();
        }
        // Checks if reminder checkbox for mass healing is set on
        if (preferences.getBoolean("mass_healing_reminder", true)) {
            // Creating a date object in GMT 4:30pm
            DateFormat df = new SimpleDateFormat("HH:mm");
            Calendar masshealingGMT = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            masshealingGMT.set(Calendar.HOUR_OF_DAY, 16);
            masshealingGMT.set(Calendar.MINUTE, 30);
            masshealingGMT.set(Calendar.SECOND, 0);
            // setCalendar makes the formatter use this very Calendar object, so the setTimeZone
            // call below also switches masshealingGMT's zone; without this line the fields read
            // later would stay in GMT.
            df.setCalendar(masshealingGMT);
            // getTime() fixes the 16:30 GMT instant while the calendar is still in GMT, before its
            // zone is changed.
            System.out.println(df.format(masshealingGMT.getTime()));//in GMT
            // From here the calendar reports the same instant in the device zone; on a device at
            // GMT+5:30, 16:30 GMT reads as HOUR 10, MINUTE 0, AM_PM 1, that is 10:00pm.
            df.setTimeZone(TimeZone.getDefault());
            System.out.println(df.format(masshealingGMT.getTime()));// should be in nativetime
            //Saves the mass healing time in prefernces
            preferences.edit().putInt("nativeHour", masshealingGMT.get(Calendar.HOUR)).apply();
            preferences.edit().putInt("nativeMinute", masshealingGMT.get(Calendar.MINUTE)).apply();
            preferences.edit().putInt("nativeAMPM", masshealingGMT.get(Calendar.AM_PM)).apply();
            // The saved and scheduled values use the 12-hour HOUR (0 to 11) plus AM_PM, the format
            // that MassHealingActivity, Receiver and Service read back, so noon or midnight is
            // stored as 0 and displayed as 12.
            AppUtils.scheduleMassHealingReminder(this,
                    // The time returned will be the time in our timezone
                    masshealingGMT.get(Calendar.HOUR),
                    masshealingGMT.get(Calendar.MINUTE),
                    masshealingGMT.get(Calendar.AM_PM)
            );
        }
    }

    /**
     * Click handler shared by the menu buttons and the FAQ link; the menu is closed with animation
     * before the switch, and any other view id only closes it.
     */
    public void navigate (View view) {
        ((FloatingActionMenu) findViewById(R.id.fabm)).close(true);
        switch(view.getId()) {
            case R.id.fab_global_healing: {
                Intent i = new Intent(MainActivity.this, MassHealingActivity.class);
                startActivity(i);
                break;
            }
            case R.id.fab_request_healing: {
                Intent i = new Intent(MainActivity.this, InputActivity.class);
                startActivity(i);
                break;
            }
            case R.id.faqLink: {
                Intent i = new Intent(MainActivity.this, FAQActivity.class);
                startActivity(i);
                break;
            }
        }
    }

    /**
     * Closes the FAB menu on back press if it is opened.
     */
    @Override
    public void onBackPressed() {
        // The menu's own open state decides whether back closes the menu or leaves the activity.
        if (((FloatingActionMenu) findViewById(R.id.fabm)).isOpened()) {
            ((FloatingActionMenu) findViewById(R.id.fabm)).close(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppUtils.trackScreen(getApplication(), "MainActivity");
        AppUtils.logEvent(this, "MainActivity");
        // The reminder time is computed and saved before the fetch task starts.
        scheduleReminder();
        new TimeZoneFetchTask().execute();

        AppUtils.initialize(this);
    }

    /**
     * The calendar field holds the parsed server time; the response listener writes it and the
     * nested storage callbacks read it later.
     */
    private class TimeZoneFetchTask extends AsyncTask<String, Void, String> {
        /** The Calendar time. */
        Calendar calendar;

        @Override
        protected String doInBackground(String... params) {
            String timeZoneUrl = "http://api.timezonedb.com/v2/get-time-zone?key=YOUR_TIMEZONEDB_KEY&format=json&by=zone&zone=Asia/Kolkata";
            // doInBackground only queues the request and returns at once; Volley delivers the
            // response to the listener on the main thread.
            Volley.newRequestQueue(MainActivity.this).add(new StringRequest(Request.Method.GET, timeZoneUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // A JSON, date-parse or storage exception ends the callback here, so
                            // nothing is scheduled.
                            try {
                                JSONObject json = new JSONObject(response);
                                String formattedTime = json.getString("formatted");
                                // The formatted field is read as "yyyy-MM-dd HH:mm:ss" text in the
                                // device's default zone before convertServerTime is applied to a
                                // copy.
                                Date date = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss").parse(formattedTime);
                                calendar = Calendar.getInstance();
                                calendar.setTime(date);
                                calendar = AppUtils.convertServerTime((Calendar) calendar.clone());

                                AppUtils.getStorageReference(calendar, AppUtils.getStorage(), "Responses");
                                final StorageReference requestsRef = AppUtils.getStorageReference(calendar, AppUtils.getStorage(), "Requests");
                                // Downloads the requests file and checks whether it contains this user's id
                                requestsRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                                    @Override
                                    public void onSuccess(StorageMetadata metadata) {
                                        requestsRef.getBytes(metadata.getSizeBytes()).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                                            @Override
                                            public void onSuccess(byte[] bytes) {
                                                // The bytes are decoded with the platform charset
                                                // and searched as plain text for the device id; on a
                                                // match the alarm is set for the converted time.
                                                if (new String(bytes).contains(AppUtils.getDeviceId())) {
                                                    AppUtils.scheduleHealingComplete(MainActivity.this, calendar);
                                                }
                                            }
                                        });
                                    }
                                });

                            } catch (Exception e) {

                            }
                        }
                    }, null
            ));
            // The result is unused; all work completes in the callbacks.
            return null;

        }
    }
}

/*
 * Checks what the launcher opens: the main screen records its screen view, its floating menu opens
 * the request, mass healing and FAQ screens, and back closes the open menu. At first launch the
 * daily reminder is saved as 16:30 GMT in the device's zone and set as a daily alarm. At launch
 * the screen also reads this week's requests and sets the healing complete alarm only when their
 * last line holds this device's id.
 */
package com.melviza;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.github.clans.fab.FloatingActionMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, and the healing-complete check at launch. */
public class MainScreenTest extends AppTest {

    /**
     * Goes through the launcher intent, so the launcher activity is MainActivity.
     */
    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.melviza");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher);
        return controller.setup().get();
    }

    @Test
    public void launcherOpensMainScreenWithMenuAndDailyReminder() {
        MainActivity activity = launch();
        // The "&cd=" part of a hit carries its screen name, which trackScreen sets.
        assertTrue(((Analytics) activity.getApplication()).getTracker().hits.toString().contains("&cd=MainActivity"));

        FloatingActionMenu menu = activity.findViewById(R.id.fabm);
        // Opens the menu without animation; settle() lets its state catch up.
        menu.open(false);
        settle();
        assertTrue(menu.isOpened());
        activity.findViewById(R.id.fab_request_healing).performClick();
        assertEquals(InputActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.fab_global_healing).performClick();
        assertEquals(MassHealingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.faqLink).performClick();
        assertEquals(FAQActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        menu.open(false);
        settle();
        // Back closes the open menu instead of leaving the screen.
        activity.onBackPressed();
        settle();
        assertFalse(menu.isOpened());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Sets 16:30 in GMT, then reads the same instant in the device's zone. In a +4:40 zone
        // that is 21:10: HOUR 9, MINUTE 10, AM_PM 1.
        Calendar local = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        local.set(Calendar.HOUR_OF_DAY, 16);
        local.set(Calendar.MINUTE, 30);
        local.setTimeZone(TimeZone.getDefault());
        assertTrue(prefs.getBoolean("mass_healing_reminder", false));
        assertEquals(local.get(Calendar.HOUR), prefs.getInt("nativeHour", -1));
        assertEquals(local.get(Calendar.MINUTE), prefs.getInt("nativeMinute", -1));
        assertEquals(local.get(Calendar.AM_PM), prefs.getInt("nativeAMPM", -1));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The reminder repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertTrue(shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("masshealing", false));
    }

    @Test
    public void healingCompleteAlarmIsSetOnlyWhenWeekRequestsHoldThisDevice() throws Exception {
        String week = AppUtils.getWeekId(Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata")));
        // The request's last line holds another device's id.
        put("Requests/" + week, "Name: Someone\n[other-device; 1, 1, v1.0]");
        launch();
        // Three seconds of wall-clock and looper time give the launch's read time to end before
        // checking that nothing was saved.
        long until = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > until);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(prefs.contains("healing_yeardate"));

        // Now the last line holds this device's id.
        put("Requests/" + week, "Name: Jane\n[" + DEVICE_ID + "; 1, 1, v1.0]");
        launch();
        waitFor(() -> prefs.contains("healing_yeardate"));
        // The expected session is the Sunday after today in Asia/Kolkata.
        Calendar session = AppUtils.nextSessionDate(Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata")));
        assertEquals(session.get(Calendar.DAY_OF_YEAR), prefs.getInt("healing_yeardate", -1));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Request code 1 is the healing complete alarm that saveSessionDate sets.
            if (shadowOf(scheduled.operation).getRequestCode() == 1) alarm = scheduled;
        }
        assertTrue(shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("healingcomplete", false));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The alarm goes off at 8pm on a Sunday.
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(Calendar.SUNDAY, at.get(Calendar.DAY_OF_WEEK));
    }
}

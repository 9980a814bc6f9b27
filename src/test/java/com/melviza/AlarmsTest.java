/*
 * Checks what the broadcasts to Receiver lead to: a mass healing notice posted only near its time,
 * a healing complete notice that also clears the saved session day, and any other broadcast
 * setting the saved alarms again. Before each test the default zone is shifted so local time is
 * about 3pm, and it is restored after. deliver sends a broadcast, drains the main looper so
 * Receiver runs, then runs the Service it started and returns the notice posted under the given
 * id, or null.
 */
package com.melviza;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alarms to Receiver and the notices that Service posts. */
public class AlarmsTest extends AppTest {
    /**
     * Read when the instance is built, before afternoonHere changes the default, so restoreZone
     * can put the real zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /** A zone where it is now about 3pm, so that no window crosses noon or midnight. */
    @Before
    public void afternoonHere() {
        // Minutes past midnight UTC, 0 to 1439. At 10:20 UTC this is 620, so the offset is (900 -
        // 620) minutes, +4:40, and local time is 15:00.
        long utcMinutes = System.currentTimeMillis() / 60_000 % (24 * 60);
        // The offset can be negative: at 20:00 UTC it is (900 - 1200) minutes, -5:00, and local
        // time is again 15:00.
        TimeZone.setDefault(new SimpleTimeZone((int) ((15 * 60 - utcMinutes) * 60_000), "Afternoon"));
    }

    /**
     * Without this, later tests in the same run would keep the shifted zone.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * sendBroadcast only queues the broadcast, so idle() is needed before the receiver has run and
     * its started service can be taken.
     */
    private Notification deliver(Intent broadcast, int id) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Service.class, started).create().startCommand(0, 1);
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Builds the extras the daily alarm carries (12-hour hour, minute, AM/PM) for a time the given
     * minutes from now. Notices are cleared first, so a null result means this broadcast posted
     * none.
     */
    private Notification massHealingInMinutes(int minutes) {
        app.getSystemService(NotificationManager.class).cancelAll();
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutes);
        return deliver(new Intent(app, Receiver.class).putExtra("masshealing", true)
                .putExtra("nativeHour", time.get(Calendar.HOUR)).putExtra("nativeMinute", time.get(Calendar.MINUTE))
                .putExtra("nativeAMPM", time.get(Calendar.AM_PM)), 0);
    }

    @Test
    public void massHealingNoticeOnlyFromThreeMinutesBeforeToSevenAfter() {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, 2);
        // Local time is about 3pm, so HOUR and "pm" fit: two minutes after 3:00 gives "Mass
        // Healing at 3:02pm".
        String title = String.format("Mass Healing at %d:%02dpm", time.get(Calendar.HOUR), time.get(Calendar.MINUTE));
        assertEquals(title, massHealingInMinutes(2).extras.getString(Notification.EXTRA_TITLE));
        // Notices come 2 minutes before and 6 after the time, but not 5 before or 9 after.
        assertTrue(massHealingInMinutes(-6) != null);
        assertNull(massHealingInMinutes(5));
        assertNull(massHealingInMinutes(-9));
    }

    @Test
    public void healingCompleteAlarmPostsTheFeedbackNoticeAndClearsTheDay() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit, not apply, so the day is stored before the broadcast and its removal below can
        // be seen.
        prefs.edit().putInt("healing_yeardate", 100).commit();
        Notification notice = deliver(new Intent(app, Receiver.class).putExtra("healingcomplete", true), 1);
        assertEquals("Your healing has been conducted", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(HealingCompleteActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(prefs.contains("healing_yeardate"));
    }

    @Test
    public void anyOtherBroadcastSetsTheSavedAlarmsAgain() {
        // A boot broadcast carries neither the masshealing nor the healingcomplete extra.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).putExtra(Intent.EXTRA_USER_HANDLE, 0);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing saved, no alarm is set.
        assertEquals(0, alarms.getScheduledAlarms().size());

        // A reminder at 4:30 PM (AM_PM 1) and a session on day 354.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mass_healing_reminder", true)
                .putInt("nativeHour", 4).putInt("nativeMinute", 30).putInt("nativeAMPM", 1)
                .putInt("healing_yeardate", 354).commit();
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        // One repeating alarm with request code 0, as scheduleMassHealingReminder sets it, and one
        // with code 1, as saveSessionDate sets it.
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            if (shadowOf(alarm.operation).getRequestCode() == 0) {
                assertEquals(4, intent.getIntExtra("nativeHour", -1));
                // Hour 4 with PM is 16 on the 24-hour clock.
                assertEquals(16, at.get(Calendar.HOUR_OF_DAY));
                assertEquals(30, at.get(Calendar.MINUTE));
            } else {
                assertTrue(intent.getBooleanExtra("healingcomplete", false));
                // The session alarm goes off at 8pm on the saved day of the year.
                assertEquals(354, at.get(Calendar.DAY_OF_YEAR));
                assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
            }
        }
    }
}

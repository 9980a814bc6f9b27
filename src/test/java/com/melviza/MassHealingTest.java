/*
 * Checks the mass healing screen. It shows the saved local time of the session, and its daily
 * reminder checkbox saves the choice and sets the daily alarm with that time, or cancels it. Its
 * image opens a zoom dialog. Its meditation button opens the meditation app when a launcher
 * activity for it is installed, else that app's market page with a referrer.
 */
package com.melviza;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mass healing screen. */
public class MassHealingTest extends AppTest {
    /**
     * The meditation app's package name.
     */
    private static final String MEDITATION = "com.meditation.elevenminute";

    private MassHealingActivity open() {
        return Robolectric.buildActivity(MassHealingActivity.class).setup().get();
    }

    @Test
    public void showsTheSavedLocalTimeAndTheReminderSetsOrCancelsTheAlarm() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // AM_PM 1 makes this 10:05pm.
        prefs.edit().putInt("nativeHour", 10).putInt("nativeMinute", 5).putInt("nativeAMPM", 1)
                .putBoolean("mass_healing_reminder", false).commit();
        MassHealingActivity activity = open();
        String text = ((TextView) activity.findViewById(R.id.mainText)).getText().toString();
        assertTrue(text, text.contains("That's 10:05pm in your timezone."));

        CheckBox reminder = activity.findViewById(R.id.cb_dailyReminder);
        assertFalse(reminder.isChecked());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Checking saves the choice and sets the alarm with the saved hour, minute and AM/PM as
        // extras.
        reminder.performClick();
        assertTrue(prefs.getBoolean("mass_healing_reminder", false));
        Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(10, alarm.getIntExtra("nativeHour", -1));
        assertEquals(5, alarm.getIntExtra("nativeMinute", -1));
        assertEquals(1, alarm.getIntExtra("nativeAMPM", -1));
        // Unchecking clears the choice and leaves no alarm set.
        reminder.performClick();
        assertFalse(prefs.getBoolean("mass_healing_reminder", true));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void imageZoomsAndMeditationButtonOpensTheAppOrItsStorePage() {
        MassHealingActivity activity = open();
        // The children of the first view in the layout root: the image at index 0 and the
        // meditation button at index 3.
        ViewGroup content = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        content.getChildAt(0).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        content.getChildAt(3).performClick();
        // "%3D" is an encoded "=", so the referrer is utm_source=healme.
        assertEquals("market://details?id=" + MEDITATION + "&referrer=utm_source%3Dhealme",
                shadowOf(app).getNextStartedActivity().getDataString());

        // An installed package alone does not start the app; it also needs an activity with a MAIN
        // and LAUNCHER filter.
        PackageInfo installed = new PackageInfo();
        installed.packageName = MEDITATION;
        shadowOf(app.getPackageManager()).installPackage(installed);
        ComponentName launcher = new ComponentName(MEDITATION, MEDITATION + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        content.getChildAt(3).performClick();
        // With a launcher activity present, the button starts the app.
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
    }
}

package com.melviza;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the screens and the receiver: analytics, device state, the weekly healing
 * session, its alarms and where its requests and responses are stored.
 */
final class AppUtils {

    private static Context context;

    /**
     * Keeps the application context for the helpers that take none.
     */
    static void initialize(Context context) {
        AppUtils.context = context.getApplicationContext();
    }

    /**
     * The kept context, or the application's own when a screen opened from a notification runs
     * before MainActivity.
     */
    private static Context context() {
        return context != null ? context : ActivityThread.currentApplication();
    }

    static void trackScreen(Application application, String screenName) {
        Tracker tracker = ((Analytics) application).getTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    static void logEvent(Context context, String name) {
        ((Analytics) context.getApplicationContext()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Event").setAction(name).build());
    }

    static boolean isOnline(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    static String capitalizeWords(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (i == 0 || chars[i - 1] == ' ') chars[i] = Character.toUpperCase(chars[i]);
        }
        return new String(chars);
    }

    static void setKeyboardVisible(Activity activity, boolean visible) {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        if (visible) keyboard.showSoftInput(view, 0);
        else keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static boolean isDebugMode() {
        return (context().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * This device's id, carried in the last line of each of its requests.
     */
    static String getDeviceId() {
        return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The name of this device's last sent request, or its id before any.
     */
    static String getUserName() {
        return PreferenceManager.getDefaultSharedPreferences(context()).getString("userName", getDeviceId());
    }

    /**
     * The healing session that the given time falls before: the first Sunday after its day. The
     * given Calendar is moved to that day.
     */
    static Calendar nextSessionDate(Calendar time) {
        do {
            time.add(Calendar.DATE, 1);
        } while (time.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
        return time;
    }

    /**
     * The id of the week that the given time falls in: its session's date.
     */
    static String getWeekId(Calendar time) {
        return dayId(nextSessionDate(time));
    }

    private static String dayId(Calendar day) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(day.getTimeZone());
        return format.format(day.getTime());
    }

    /**
     * Saves the session's day and sets the healing complete alarm for 8pm that day.
     */
    static void saveSessionDate(Context context, Calendar session) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("healing_yeardate", session.get(Calendar.DAY_OF_YEAR)).apply();
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.set(session.get(Calendar.YEAR), session.get(Calendar.MONTH), session.get(Calendar.DATE), 20, 0, 0);
        Intent intent = new Intent(context, Receiver.class);
        intent.putExtra("healingcomplete", true);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC,
                alarmTime.getTimeInMillis(), PendingIntent.getBroadcast(context, 1, intent, 0));
    }

    static void scheduleHealingComplete(Context context, Calendar now) {
        saveSessionDate(context, nextSessionDate((Calendar) now.clone()));
    }

    /**
     * Sets the daily mass healing alarm at the given local time, from its next occurrence on.
     */
    static void scheduleMassHealingReminder(Context context, int hour, int minute, int amPm) {
        Intent intent = new Intent(context, Receiver.class);
        intent.putExtra("nativeHour", hour);
        intent.putExtra("nativeMinute", minute);
        intent.putExtra("nativeAMPM", amPm);
        intent.putExtra("masshealing", true);
        Calendar first = Calendar.getInstance();
        first.set(Calendar.HOUR, hour);
        first.set(Calendar.MINUTE, minute);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.AM_PM, amPm);
        if (first.before(Calendar.getInstance())) first.add(Calendar.DATE, 1);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
                first.getTimeInMillis(), AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(context, 0, intent, 0));
    }

    /**
     * The time service's Asia/Kolkata wall-clock time, read into the device's zone, as a Calendar
     * of that zone.
     */
    static Calendar convertServerTime(Calendar local) {
        Calendar server = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        server.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DATE),
                local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
        return server;
    }

    static FirebaseStorage getStorage() {
        return FirebaseStorage.getInstance();
    }

    /**
     * The folder's object for the given week; test requests are kept under test/.
     */
    static StorageReference getStorageReference(String weekId, boolean test, String folder) {
        return getStorageReference(getStorage(), weekId, test, folder);
    }

    static StorageReference getStorageReference(Calendar time, FirebaseStorage storage, String folder) {
        return getStorageReference(storage, getWeekId((Calendar) time.clone()), isDebugMode(), folder);
    }

    private static StorageReference getStorageReference(FirebaseStorage storage, String weekId, boolean test, String folder) {
        return storage.getReference().child((test ? "test/" : "") + folder + "/" + weekId);
    }

    /**
     * The user's object in the folder for the given session.
     */
    static StorageReference responseRef(Calendar session, String userId, String folder) {
        return getStorage().getReference().child(folder + "/" + dayId(session) + "/" + userId);
    }

    static void markWeekRequested(Context context, String weekId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("requestedWeek", weekId).apply();
    }
}

/*
 * Checks the Finale screen, which is opened with a request's timestamp. It names the next Sunday's
 * session and saves that day of the year. The rate button only asks on its first click, then opens
 * the store page: the web page when that alone resolves, the market link once it resolves too.
 */
package com.melviza;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import mehdi.sakout.fancybuttons.FancyButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Finale screen. */
public class FinaleTest extends AppTest {

    private FinaleActivity open(String timestamp) {
        return Robolectric.buildActivity(FinaleActivity.class,
                new Intent(app, FinaleActivity.class).putExtra("timestamp", timestamp)).setup().get();
    }

    /**
     * The day is read from healing_yeardate, the key saveSessionDate writes.
     */
    private void assertSession(String timestamp, String named, int dayOfYear) {
        String text = ((TextView) open(timestamp).findViewById(R.id.finaleTVMainContent)).getText().toString();
        assertTrue(text, text.contains("session scheduled for " + named + " (Sunday)"));
        assertEquals(dayOfYear, PreferenceManager.getDefaultSharedPreferences(app).getInt("healing_yeardate", -1));
    }

    @Test
    public void namesAndSavesTheNextSunday() {
        // 16 December 2026 is a Wednesday, so the session is Sunday the 20th, day 334 + 20 = 354
        // of a non-leap year.
        assertSession("2026-12-16 10:00:00", "December 20, 2026", 354);
        // A timestamp on a Sunday gives the next Sunday, the 27th, day 361, because
        // nextSessionDate always moves at least one day.
        assertSession("2026-12-20 09:30:00", "December 27, 2026", 361);
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Makes the intent resolve to an activity, so a start of it passes once checkActivities(true)
     * rejects intents that resolve to nothing.
     */
    private void answer(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.Page";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void rateButtonAsksThenOpensTheStorePage() {
        FinaleActivity activity = open("2026-12-16 10:00:00");
        // The rate button is the second child of the layout's root view.
        FancyButton rate = (FancyButton) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        rate.performClick();
        // The first click only changes the label and starts nothing.
        assertEquals(" Rate the app?", rate.getText().toString());

        shadowOf(app).checkActivities(true);
        answer(view("http://play.google.com/store/apps/details?id=com.melviza"));
        rate.performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.melviza", shadowOf(app).getNextStartedActivity().getDataString());
        answer(view("market://details?id=com.melviza"));
        rate.performClick();
        assertEquals("market://details?id=com.melviza", shadowOf(app).getNextStartedActivity().getDataString());
    }
}

/*
 * Checks the healing feedback screen, which asks two questions on cards in turn. The answers go as
 * one tab-separated line under Responses/<week>/<device id>, the week taken from Asia/Kolkata
 * time, and each new line goes on top of the earlier ones. When the time service cannot be
 * reached, the upload fails, or the device is offline, the status shows NOT SENT and the retry
 * menu item shows. Sending ends off the main looper, so the tests wait with waitFor.
 */
package com.melviza;

import android.net.ConnectivityManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The healing feedback. */
public class HealingFeedbackTest extends AppTest {

    /**
     * Waits for card2 before the first answer and for card4 before the second, then for a status
     * to appear.
     */
    private HealingCompleteActivity answer(int feeling, int recommendation) throws InterruptedException {
        HealingCompleteActivity activity = Robolectric.buildActivity(HealingCompleteActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.card2).getVisibility() == View.VISIBLE);
        activity.findViewById(feeling).performClick();
        waitFor(() -> activity.findViewById(R.id.card4).getVisibility() == View.VISIBLE);
        activity.findViewById(recommendation).performClick();
        waitFor(() -> !"".equals(((TextView) activity.findViewById(R.id.textViewSendingValues1)).getText().toString()));
        return activity;
    }

    @Test
    public void feedbackGoesOnTopOfThisUsersResponses() throws Exception {
        // The object is keyed by the device id that AppTest sets.
        String responses = "Responses/" + AppUtils.getWeekId(Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"))) + "/" + DEVICE_ID;
        HealingCompleteActivity first = answer(R.id.healingComplete_icGood, R.id.healingComplete_icSure);
        assertEquals("SENT", ((TextView) first.findViewById(R.id.textViewSendingValues2)).getText().toString());
        // The first back press does not close the screen; once card1 shows again, a second one
        // does.
        first.onBackPressed();
        assertFalse(first.isFinishing());
        waitFor(() -> read(responses) != null);
        // Each line starts with "[<device id> on <weekday>, dd.mm.yyyy at hh:mm AM or PM]" and a
        // tab.
        String line = "\\[" + DEVICE_ID + " on \\w+day, \\d\\d\\.\\d\\d\\.\\d{4} at \\d\\d:\\d\\d [AP]M\\]\t";
        String firstLine = read(responses);
        assertTrue(firstLine, firstLine.matches(line + "Feeling: Good\tRecommend: Of course\n"));
        waitFor(() -> first.findViewById(R.id.card1).getVisibility() == View.VISIBLE);
        first.onBackPressed();
        assertTrue(first.isFinishing());

        answer(R.id.healingComplete_icReallyBad, R.id.healingComplete_icNah);
        waitFor(() -> !firstLine.equals(read(responses)));
        // The new line comes before the first one; "[" is escaped so the earlier line can be used
        // in the pattern.
        assertTrue(read(responses).matches(line + "Feeling: Worse\tRecommend: Nah\n" + firstLine.replace("[", "\\[")));
    }

    private static String status(HealingCompleteActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewSendingValues1)).getText().toString();
    }

    private static void assertNotSentAndRetry(HealingCompleteActivity activity) throws InterruptedException {
        waitFor(() -> "NOT SENT".equals(status(activity)));
        Toolbar actionBar = activity.findViewById(R.id.action_bar);
        assertTrue(actionBar.getMenu().findItem(R.id.healingcomplete_action_retry).isVisible());
    }

    @Test
    public void feedbackNotSentShowsNotSentAndTheRetryItem() throws Exception {
        // Port 1 makes the time service unreachable. The old port is set back in finally, so the
        // retries below and later tests reach it again.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        HealingCompleteActivity activity;
        try {
            activity = answer(R.id.healingComplete_icOkay, R.id.healingComplete_icSure);
            assertNotSentAndRetry(activity);
        } finally {
            System.setProperty("http.proxyPort", port);
        }

        // The time comes, but the upload fails: a file stands where the week's folder goes
        put("Responses/" + AppUtils.getWeekId(Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"))), "");
        // Retry shows SENDING at once, then NOT SENT again when the upload fails.
        shadowOf(activity).clickMenuItem(R.id.healingcomplete_action_retry);
        assertEquals("SENDING", status(activity));
        assertNotSentAndRetry(activity);

        // Offline, the retry ends in NOT SENT once more.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.healingcomplete_action_retry);
        assertNotSentAndRetry(activity);
    }
}

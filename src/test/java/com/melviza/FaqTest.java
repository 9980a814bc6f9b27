/*
 * Checks the FAQ screen. Online, it loads the FAQ page in its WebView and hides the no-connection
 * image and text. Its WebViewClient sends video and request-form links out as browsable
 * ACTION_VIEW intents and keeps other links in the view. Offline, only the no-connection views
 * show.
 */
package com.melviza;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The FAQ screen. */
public class FaqTest extends AppTest {

    @Test
    public void onlineLoadsTheFaqAndOpensVideoAndRequestLinksOutside() {
        FAQActivity activity = Robolectric.buildActivity(FAQActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webViewFAQ);
        assertEquals("https://faq.example/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.explanation_iv_no_connection).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.explanation_tv_no_connection).getVisibility());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // True means the WebView does not load the link itself and an activity is started for it.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.youtube.com/watch?v=abc"));
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=abc", video.getDataString());
        assertTrue(video.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://forms.example/healmerequests"));
        assertEquals("https://forms.example/healmerequests", shadowOf(app).getNextStartedActivity().getDataString());
        // The FAQ's own pages stay in the view, so no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://faq.example/more"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void offlineShowsOnlyTheNoConnectionViews() {
        // With no active network, AppUtils.isOnline returns false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        FAQActivity activity = Robolectric.buildActivity(FAQActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.webViewFAQ).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.explanation_iv_no_connection).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.explanation_tv_no_connection).getVisibility());
    }
}

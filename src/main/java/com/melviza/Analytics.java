package com.melviza;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application class to hold global analytics tracker
 */
public class Analytics extends Application {
    private Tracker tracker; // global tracker

    /**
     * Get a handle to the global tracker
     *
     * @return a reference to {@link Tracker}
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
}

// Stand-in for Google Analytics' GoogleAnalytics. The real one sends hits to Google's servers
// through Google Play services, which this host lacks; this stand-in makes Trackers that keep
// their hits in memory.
package com.google.android.gms.analytics;

import android.content.Context;

/** The process-wide analytics instance; it makes Trackers. */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A new tracker reporting to the given property id. */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}

package com.alletec.eurotaxi;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application object named in the manifest. It keeps the application context for code that
 * has no context of its own, and the one analytics tracker the screens share.
 */
public class MyApplication extends Application {

    /**
     * Analytics property the tracker reports to (a placeholder id).
     */
    private static final String TRACKING_ID = "UA-00000000-1";

    private static Context context;

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * The application context, set once the process has started.
     */
    public static Context getAppContext() {
        return context;
    }

    /**
     * The shared tracker, made on first use.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }
}

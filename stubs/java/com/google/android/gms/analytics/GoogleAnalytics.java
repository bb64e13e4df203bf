package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Play services Analytics' {@code GoogleAnalytics} (play-services-analytics,
 * not served here). Its trackers keep their hits in memory and log them; nothing is sent.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /**
     * One instance per application context.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != application) {
            instance = new GoogleAnalytics(application);
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}

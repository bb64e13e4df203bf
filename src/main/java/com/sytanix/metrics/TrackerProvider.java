package com.sytanix.metrics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Provides the app's Google Analytics tracker through dependency injection
 */
public class TrackerProvider implements Provider {
    @Inject
    Context context;

    /**
     * Implement javax.inject.Provider
     */
    @Override
    public Object get() {
        return getTracker();
    }

    /**
     * Holds our tracking information.
     */
    private static final HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();

    /**
     * Gets the Tracker for the whole app (or creates one).
     */
    public final Tracker getTracker() {
        // The map is static, so every instance shares it. The lock makes sure concurrent first
        // calls create only one entry.
        synchronized (trackers) {
            // There is a single fixed key. Only the first caller's context builds the entry, and
            // later callers get that same object.
            if (!trackers.containsKey("Tracker1")) {
                Tracker t = GoogleAnalytics.getInstance(context)
                        .newTracker("UA-XXXXXXXX-X");
                trackers.put("Tracker1", t);
            }
            return trackers.get("Tracker1");
        }
    }

}

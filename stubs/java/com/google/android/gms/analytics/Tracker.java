package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services Analytics' {@code Tracker} (not served here): a hit given to
 * {@link #send} is kept in memory, tagged with the tracking id, and logged; nothing is sent.
 * {@link #getHits} (not in the real API) lets a test read the hits kept.
 */
public class Tracker {
    private static final String TAG = "GAv4";

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", trackingId);
        synchronized (hits) {
            hits.add(Collections.unmodifiableMap(hit));
        }
        Log.i(TAG, "Hit kept, not sent: " + hit);
    }

    /**
     * The hits sent so far, oldest first.
     */
    public List<Map<String, String>> getHits() {
        synchronized (hits) {
            return new ArrayList<Map<String, String>>(hits);
        }
    }
}

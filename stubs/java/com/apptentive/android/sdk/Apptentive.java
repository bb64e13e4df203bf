package com.apptentive.android.sdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Apptentive's {@code Apptentive} (com.apptentive.android.sdk, not served here).
 * {@link #register} keeps the application; {@link #engage} logs the event and, as no
 * interaction is ever set up here, shows nothing and answers false.
 */
public class Apptentive {
    private static final String TAG = "Apptentive";

    private static Application application;

    public static void register(Application application, String apptentiveApiKey) {
        Apptentive.application = application;
        Log.i(TAG, "Registered " + application.getPackageName());
    }

    public static synchronized boolean engage(Context context, String event) {
        Log.i(TAG, "Engaged event \"" + event + "\"" + (application == null ? " before register" : "") + "; no interaction shown.");
        return false;
    }
}

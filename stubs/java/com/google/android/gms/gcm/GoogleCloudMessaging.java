package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services GCM's {@code GoogleCloudMessaging} (play-services-gcm, not
 * served here).
 * <ul>
 * <li>{@link #register} answers a registration id for the sender ids: made once, kept in this
 * stand-in's own preferences file and answered again on later calls, as GCM keeps an app's id;
 * {@link #unregister} drops it, so the next register makes a new one.</li>
 * <li>A push message reaches the app as the system would send it: a broadcast with action
 * {@code com.google.android.c2dm.intent.RECEIVE} and the message's data as string extras,
 * sent by the test or the start to the app's GCM receiver. {@link #getMessageType} reads the
 * type of such an intent as GCM does.</li>
 * </ul>
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String TAG = "GCM";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String PREFERENCES = "com.google.android.gms.gcm.standin";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    /**
     * One instance per application context.
     */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != application) {
            instance = new GoogleCloudMessaging(application);
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String key = "regId:" + TextUtils.join(",", senderIds);
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences preferences = preferences();
            String registrationId = preferences.getString(key, null);
            if (registrationId == null) {
                registrationId = UUID.randomUUID().toString().replace("-", "")
                        + UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString(key, registrationId).commit();
            }
            Log.i(TAG, "registered " + key + ": " + registrationId);
            return registrationId;
        }
    }

    public void unregister() throws IOException {
        synchronized (GoogleCloudMessaging.class) {
            preferences().edit().clear().commit();
        }
        Log.i(TAG, "unregistered");
    }

    /**
     * The type of a GCM intent: its message_type extra, or MESSAGE_TYPE_MESSAGE for a plain
     * message. Null for an intent that did not come from GCM.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

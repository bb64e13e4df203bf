package com.sytanix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The value of the X-AppID header: an id made once per installation and kept in the persistent
 * preferences, which signing out does not clear.
 */
public final class AppIdHelper {

    /**
     * The file PersistentSharedPreferencesProvider serves; the name must stay as it is.
     */
    private static final String PERSISTENT_PREFERENCES = "com.sytanix.prefs.presistent";
    private static final String PREFS_APP_ID = "PREFS_APP_ID";

    private AppIdHelper() {
    }

    public static synchronized String getAppId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PERSISTENT_PREFERENCES, Context.MODE_PRIVATE);
        String appId = preferences.getString(PREFS_APP_ID, null);
        if (appId == null) {
            appId = UUID.randomUUID().toString();
            preferences.edit().putString(PREFS_APP_ID, appId).apply();
        }
        return appId;
    }
}

/*
 * Base class for the pending-flag services, which keep boolean flags in the injected shared
 * preferences. setFlag and readAndClearFlag both run under one static lock shared by every
 * subclass and instance. So a set cannot land between a read and its clear: it is either returned
 * by that read or survives it.
 */
package com.sytanix.dataservices.prefs;

import android.content.SharedPreferences;

import javax.inject.Inject;

public class InterlockedPreferencesValueDataService {

    private static final Object prefsLock = new Object();

    @Inject
    public SharedPreferences sharedPreferences;

    protected final void setFlag(boolean newValue, String prefsKey) {
        synchronized (prefsLock) {
            sharedPreferences.edit().putBoolean(prefsKey, newValue).apply();
        }
    }

    // Reads the flag and resets it to false under the same lock
    protected final boolean readAndClearFlag(String prefsKey) {
        synchronized (prefsLock) {
            boolean readValue = sharedPreferences.getBoolean(prefsKey, false);
            sharedPreferences.edit().putBoolean(prefsKey, false).apply();
            return readValue;
        }

    }


}

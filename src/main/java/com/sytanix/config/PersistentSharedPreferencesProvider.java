/*
 * Returns the app-private SharedPreferences file named com.sytanix.prefs.presistent, looked up
 * through the injected Context provider on each get call rather than held here.
 */
package com.sytanix.config;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Provider;

public class PersistentSharedPreferencesProvider implements Provider<SharedPreferences> {

    @Inject
    protected Provider<Context> contextProvider;

    @Override
    public SharedPreferences get() {
        return contextProvider
                .get()
                .getSharedPreferences("com.sytanix.prefs.presistent", Context.MODE_PRIVATE);
    }
}

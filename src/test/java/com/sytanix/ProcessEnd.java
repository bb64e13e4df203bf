package com.sytanix;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Ends the app's process after each test, as Robolectric ends the framework's state through its
 * shadow providers: the state that the libraries and the system's sync manager keep in statics
 * (AppHost.newProcess), so that nothing of one test's app runs on in the next.
 */
public class ProcessEnd implements ShadowProvider {
    @Override
    public void reset(ClassTracker loaded) {
        AppHost.newProcess();
        SystemSyncManager.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}

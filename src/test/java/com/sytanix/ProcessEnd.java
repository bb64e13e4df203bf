package com.sytanix;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Ends the app's process after each test, as Robolectric ends the framework's state through its
 * shadow providers. Each test is a new app process with its own data directory, but three
 * libraries keep static state in this JVM: the support FileProvider's roots (the test's
 * directories), Universal Image Loader's singleton (configured with the test's downloader and
 * image mapping) and the default event bus (with the test's screens registered on it). All are
 * dropped, with the sync requests that did not run, so that nothing of one test's app runs on in
 * the next.
 */
public class ProcessEnd implements ShadowProvider {
    @Override
    public void reset(ClassTracker loaded) {
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
            java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited()) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
        }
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

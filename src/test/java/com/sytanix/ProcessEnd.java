package com.sytanix;

import com.nostra13.universalimageloader.core.ImageLoader;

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
 * dropped (the loader after it is stopped), with the sync requests that did not run, so that the
 * next test's app starts with none of them.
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
            // the loader is stopped and dropped, not destroyed: what the ended app still has on
            // its way to the main looper keeps a configured loader of its own, as in a process of
            // its own, while the next test's app configures a new one
            ImageLoader loader = ImageLoader.getInstance();
            if (loader.isInited()) {
                loader.stop();
            }
            java.lang.reflect.Field instance = ImageLoader.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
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

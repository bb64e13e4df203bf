package com.google.android.gms.tagmanager;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Tag Manager's {@code TagManager} (play-services-tagmanager, not served
 * here). There is no tag server: loading a container answers, with success, the default
 * container, which has no values, so the app's remote shutdown flags read as off. A test that
 * wants other values sets them with {@link #setContainerValue} (not in the real API) before the
 * app loads the container; containers loaded then hold those values and are not default, as if
 * refreshed from the server. One instance per application context, so values do not outlive a
 * test's application.
 */
public class TagManager {
    private static final String TAG = "GoogleTagManager";

    private static TagManager instance;

    private final Context context;
    private final Map<String, String> values = new HashMap<String, String>();

    private TagManager(Context context) {
        this.context = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != application) {
            instance = new TagManager(application);
        }
        return instance;
    }

    /**
     * Loads the container. This stand-in has no default container resource to read (the app
     * gives none: -1), so the default container is empty.
     */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        final Container container;
        synchronized (values) {
            container = new Container(containerId, values, values.isEmpty());
        }
        Log.i(TAG, "Loaded " + container);
        final Status status = new Status(0);
        return new PendingResult<ContainerHolder>(new ContainerHolder() {
            @Override
            public Container getContainer() {
                return container;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    /**
     * Not in the real API: sets (or, with null, removes) a value that containers loaded from now
     * on hold, e.g. setContainerValue("shutdown_banner_show", "1").
     */
    public void setContainerValue(String key, String value) {
        synchronized (values) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }
    }
}

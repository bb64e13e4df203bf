/*
 * Loads a Tag Manager container asynchronously and reports the outcome through a Listener,
 * wrapping a successful container in ShutdownConfig.
 */
package com.sytanix.util;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.util.concurrent.TimeUnit;

import roboguice.util.Ln;

public final class RemoteConfigManager {


    public interface Listener<T> {
        void onLoaded(T result);
        void onFailure();
    }

    /**
     * The callback waits at most 2000 ms. When the result is not a success, including a timeout,
     * onFailure is called instead of onLoaded.
     */
    public final void loadRemoteConfig(Context context, final Listener<ShutdownConfig> listener) {
        final TagManager manager = TagManager.getInstance(context);
        // -1: the app ships no default container resource.
        PendingResult<ContainerHolder> pendingResult = manager.loadContainerPreferNonDefault("GTM-XXXXXXX", -1);

        pendingResult.setResultCallback(new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.common.api.Result>() {
            @Override
            public final void onResult(com.google.android.gms.common.api.Result result) {
                com.google.android.gms.tagmanager.ContainerHolder holder = (com.google.android.gms.tagmanager.ContainerHolder) result;
                if (holder.getStatus().isSuccess()) {
                    com.google.android.gms.tagmanager.Container config = holder.getContainer();
                    // A successful load may still hold the default container. The log line tells
                    // the two apart, but both are passed to the listener.
                    Ln.d(config.isDefault() ? "Default" : "Remote shutdown configuration loaded.");
                    listener.onLoaded(new ShutdownConfig(config));
                } else {
                    listener.onFailure();
                }
            }
        }, 2000L, TimeUnit.MILLISECONDS);
    }
}

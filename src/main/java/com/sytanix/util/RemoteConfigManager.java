package com.sytanix.util;

import android.content.Context;

import com.google.android.gms.tagmanager.db;
import com.google.android.gms.tagmanager.dc;
import com.google.android.gms.tagmanager.dc$1;

import java.util.concurrent.TimeUnit;

import roboguice.util.Ln;

public final class RemoteConfigManager {


    /**
     * Result callback for loadRemoteConfig. onFailure carries no details.
     */
    public interface Listener<T> {
        void onLoaded(T result);
        void onFailure();
    }

    /**
     * Loads the tag manager container and hands the outcome to listener through the result
     * callback registered below.
     */
    public final void loadRemoteConfig(Context context, final Listener<ShutdownConfig> listener) {
        final com.google.android.gms.tagmanager.d manager = com.google.android.gms.tagmanager.d.a(context);
        dc pendingResult = manager.a_4.a(manager.b, manager, "GTM-XXXXXXX", manager.f);
        pendingResult.k.a(pendingResult.new b((byte) 0));
        pendingResult.m.a(pendingResult.new c((byte) 0));
        com.google.android.gms.internal.c.c_2 resource = pendingResult.k.a(pendingResult.g);
        if (resource != null) {
            pendingResult.l = new db(pendingResult.i, pendingResult.b,
                    new com.google.android.gms.tagmanager.a(pendingResult.h, pendingResult.i.c, pendingResult.j, resource),
                    pendingResult.a_5);
        }
        pendingResult.n = new dc$1(pendingResult);
        if (pendingResult.e()) {
            pendingResult.m.a(0L, "");
        } else {
            pendingResult.k.b();
        }

        pendingResult.a(new com.google.android.gms.common.api.g() {
            @Override
            public final void a(com.google.android.gms.common.api.f result) {
                com.google.android.gms.tagmanager.b holder = (com.google.android.gms.tagmanager.b) result;
                // On success the listener receives a ShutdownConfig wrapping the loaded container;
                // in every other case it gets onFailure.
                if (holder.b().a()) {
                    com.google.android.gms.tagmanager.a config = holder.c();
                    Ln.d(config.a() ? "Default" : "Remote shutdown configuration loaded.");
                    listener.onLoaded(new ShutdownConfig(config));
                } else {
                    listener.onFailure();
                }
            }
        }, TimeUnit.MILLISECONDS);
    }
}

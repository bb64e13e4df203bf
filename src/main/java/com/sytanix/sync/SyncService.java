package com.sytanix.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import javax.inject.Inject;

import roboguice.context.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.service.RoboService;
import roboguice.util.Ln;

/**
 * Service to handle Account sync. It instantiates the syncadapter and returns its
 * IBinder.
 */
public class SyncService extends RoboService {
    @Inject
    SyncAdapter sSyncAdapter;

    /**
     * Only logs that the service was destroyed.
     */
    protected void infoOnDestroy(@Observes OnDestroyEvent<Service> event) {
        Ln.i("Service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the binder of the single injected adapter, so all sync calls go through
        // it.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}

/*
 * Wraps a sync request from the injected SyncFrameworkHelper in a reusable Runnable, which calls
 * requestSync() each time it runs.
 */
package com.sytanix.util;

import android.os.Handler;

import com.sytanix.sync.SyncFrameworkHelper;

import javax.inject.Inject;

public class BackgroundRefreshOfUnparsedReceipts {

    @Inject SyncFrameworkHelper syncFrameworkHelper;

    public Handler handler;

    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public final void run() {
            syncFrameworkHelper.requestSync();
        }
    };

}

/*
 * Handles pull-to-refresh. When online it asks the sync helper to start a sync. When offline it
 * shows a no-network toast and posts a sync-completed event for both refresh types at once.
 */
package com.sytanix.view.listeners;

import android.support.v4.widget.SwipeRefreshLayout;

import com.sytanix.R;
import com.sytanix.dataservices.os.NetworkInfoDataService;
import com.sytanix.nativeui.ToastProvider;
import com.sytanix.service.SytaNixRequestType;
import com.sytanix.service.events.BackgroundSyncCompletedEvent;
import com.sytanix.sync.SyncFrameworkHelper;
import com.sytanix.util.EventBusHelper;

import javax.inject.Inject;

public class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    @Inject EventBusHelper eventBusWrapper;
    @Inject SyncFrameworkHelper syncFrameworkHelper;
    @Inject NetworkInfoDataService networkInfoDataService;
    @Inject ToastProvider toastProvider;

    @Override
    public void onRefresh() {
        if (!networkInfoDataService.isOffline()) {
            syncFrameworkHelper.requestSync();
        } else {
            toastProvider.showToast(toastProvider.context.getResources().getString(R.string.sytanix_no_network_toast));
            // A completion event is posted although no sync ran, so subscribers handle the offline
            // case the same way they handle a finished sync.
            EventBusHelper.post(new BackgroundSyncCompletedEvent(SytaNixRequestType.REFRESH_BOTH));
        }
    }
}

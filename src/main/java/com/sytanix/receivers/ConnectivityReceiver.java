/*
 * Broadcast receiver that turns each connectivity broadcast into a ConnectivityChangedEvent on the
 * event bus, carrying true when connectivity is present.
 */
package com.sytanix.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;

import com.sytanix.service.events.ConnectivityChangedEvent;
import com.sytanix.util.EventBusHelper;

import javax.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

/**
 * Receiver class for internet connectivity events. <br /> It's responsible for posting internet connectivity events to
 * bus.
 */
public class ConnectivityReceiver extends RoboBroadcastReceiver {

	@Inject
	EventBusHelper eventBusWrapper;

	@Override
	public void handleReceive(@NonNull Context context, @NonNull Intent intent) {
		// When the no-connectivity extra is absent it defaults to false, so the event reports the
		// network as connected.
		final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		EventBusHelper.post(new ConnectivityChangedEvent(!noConnectivity));
		Ln.d("onReceive: " + intent);
	}

}

/*
 * Reports whether the device is offline, using the active network from ConnectivityManager.
 */
package com.sytanix.dataservices.os;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import javax.inject.Inject;

import roboguice.util.Ln;

public class NetworkInfoDataService {

	@Inject
	ConnectivityManager connectivityManager;

	final public boolean isOffline() {

		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// No active network, or one without a state, counts as offline; otherwise any state short
		// of connected, such as connecting, is offline.
		if (activeNetwork == null || activeNetwork.getState() == null) {
			return true;
		}

		Ln.d(activeNetwork.getState().toString());

		return !activeNetwork.isConnected();
	}

}

package com.sytanix.service.events;

@SuppressWarnings("UnusedDeclaration")
public class ConnectivityChangedEvent {

	/**
	 * True when the device has a network connection after the change.
	 */
	private final boolean connected;

	public ConnectivityChangedEvent(boolean connected) {
		this.connected = connected;
	}

	public boolean isConnected() {
		return connected;
	}
}

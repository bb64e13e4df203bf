/*
 * Immutable event holding the SytaNixRequestType of a started background sync, fixed at
 * construction.
 */
package com.sytanix.service.events;

import com.sytanix.service.SytaNixRequestType;

public class BackgroundSyncStartedEvent {
	private final SytaNixRequestType type;

	public BackgroundSyncStartedEvent(SytaNixRequestType type) {
		this.type = type;
	}

	public SytaNixRequestType getType() {
		return type;
	}
}

/*
 * Immutable event holding the SytaNixRequestType of a completed background sync, fixed at
 * construction.
 */
package com.sytanix.service.events;

import com.sytanix.service.SytaNixRequestType;

public class BackgroundSyncCompletedEvent {
	private final SytaNixRequestType type;

	public BackgroundSyncCompletedEvent(SytaNixRequestType type) {
		this.type = type;
	}

	public SytaNixRequestType getType() {
		return type;
	}
}

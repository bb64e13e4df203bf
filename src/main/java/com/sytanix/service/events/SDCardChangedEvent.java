/*
 * Holds a Boolean mount flag, package-visible only, with no getter.
 */
package com.sytanix.service.events;

public class SDCardChangedEvent {
	final Boolean isMounted;

	public SDCardChangedEvent(Boolean isMounted) {
		this.isMounted = isMounted;
	}
}

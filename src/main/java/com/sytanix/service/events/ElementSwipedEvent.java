/*
 * Immutable event carrying one boolean flag, read back through isEmpty.
 */
package com.sytanix.service.events;

public class ElementSwipedEvent {
	private final boolean empty;

	public ElementSwipedEvent(boolean empty) {
		this.empty = empty;
	}

	public boolean isEmpty() {
		return empty;
	}
}

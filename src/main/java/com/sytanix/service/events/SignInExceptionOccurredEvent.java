/*
 * Immutable event wrapping an Exception, returned unchanged by getException.
 */
package com.sytanix.service.events;

public class SignInExceptionOccurredEvent {
	private final Exception exception;

	public SignInExceptionOccurredEvent(Exception exception) {
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}
}

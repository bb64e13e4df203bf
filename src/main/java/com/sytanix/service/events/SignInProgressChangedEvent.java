/*
 * Event exposing its in-progress flag as a public final field.
 */
package com.sytanix.service.events;

public class SignInProgressChangedEvent {
	public final boolean inProgress;

	public SignInProgressChangedEvent(boolean inProgress) {
		this.inProgress = inProgress;
	}
}

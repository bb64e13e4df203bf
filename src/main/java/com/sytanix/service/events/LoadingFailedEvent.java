/*
 * Immutable event carrying a long expense id, read back through getExpenseId.
 */
package com.sytanix.service.events;

@SuppressWarnings("UnusedDeclaration")
public class LoadingFailedEvent {

	private final long expenseId;

	public LoadingFailedEvent(long expenseId) {
		this.expenseId = expenseId;
	}

	public long getExpenseId() {
		return expenseId;
	}
}

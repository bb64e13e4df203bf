/*
 * Immutable event carrying the Expense that a retake swipe applies to.
 */
package com.sytanix.service.events;

import com.sytanix.model.Expense;

public class RetakeSwipeEvent {

	private final Expense expense;

	public RetakeSwipeEvent(Expense expense) {
		this.expense = expense;
	}

	public Expense getExpense() {
		return expense;
	}
}

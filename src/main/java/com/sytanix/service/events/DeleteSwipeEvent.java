/*
 * Immutable event carrying the Expense that a delete swipe applies to.
 */
package com.sytanix.service.events;

import com.sytanix.model.Expense;

public class DeleteSwipeEvent {

	private final Expense expense;

	public DeleteSwipeEvent(Expense expense) {
		this.expense = expense;
	}

	public Expense getExpense() {
		return expense;
	}
}

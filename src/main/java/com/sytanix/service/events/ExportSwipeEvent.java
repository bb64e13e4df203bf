/*
 * Immutable event carrying the Expense that an export swipe applies to.
 */
package com.sytanix.service.events;

import com.sytanix.model.Expense;

public class ExportSwipeEvent {

	private final Expense expense;

	public ExportSwipeEvent(Expense expense) {
		this.expense = expense;
	}

	public Expense getExpense() {
		return expense;
	}
}

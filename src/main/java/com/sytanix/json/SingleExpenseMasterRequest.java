/*
 * Wraps an expense and its detail item for JSON under the "expense" and "expenseItem" keys, on top
 * of the image request fields. Only the one-argument constructor fills the item from the expense;
 * setExpense leaves it as it was.
 */
package com.sytanix.json;

import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseItem;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SingleExpenseMasterRequest extends ExpenseImageRequest {

	@JsonProperty("expense")
	private Expense m_expense = null;

    @JsonProperty("expenseItem")
	private ExpenseItem m_detail = null;
	
	@Deprecated
	public SingleExpenseMasterRequest() {
	}

	public SingleExpenseMasterRequest(Expense expense) {
		m_expense = expense;

		// Calls getDetail on the argument, so a null expense throws NullPointerException here.
		m_detail = expense.getDetail();
	}

	public Expense getExpense() {
		return m_expense;
	}

	public void setExpense(Expense expense) {
		this.m_expense = expense;
	}

	@Deprecated
	public ExpenseItem getExpenseItem() {
		return m_detail;
	}

	@Deprecated
	public void setExpenseItem(ExpenseItem expenseItem) {
		this.m_detail = expenseItem;
	}
}

package com.sytanix.fragment;

import com.sytanix.model.Expense;

import java.util.List;

/**
 * That interface is providing access to checked expenses from receipt list, and provides
 * access to receipt list action bar operations.
 * 
 */
public interface ICheckedExpensesList {

	/**
	 * Gets list of expenses that are selected
	 * 
	 * @return the selected expenses
	 */
	public List<Expense> getCheckedExpenses();

	/**
	 * Clears selection of all checked expenses
	 */
	public void clearSelection();

	/**
	 * edits selected expenses
	 */
	public void editSelected();

	/**
	 * exports selected expenses
	 */
	public void exportSelected();

	/**
	 * deletes selected expenses
	 */
	public void deleteSelected();

}

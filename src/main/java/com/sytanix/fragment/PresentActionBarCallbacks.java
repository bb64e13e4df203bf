/*
 * Drives the contextual action mode shown while expenses are checked in a list. The menu is
 * inflated once when the mode is created. Each prepare pass retitles the mode with the selection
 * count and shows or hides export, delete and edit according to ExpensesHelper. If nothing is
 * checked, the prepare pass finishes the mode instead. Clicks are forwarded to the
 * ICheckedExpensesList, and ending the mode clears its selection.
 */
package com.sytanix.fragment;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.sytanix.R;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpensesHelper;

import java.util.List;

import javax.inject.Inject;

import roboguice.util.Ln;

class PresentActionBarCallbacks implements android.support.v7.view.ActionMode.Callback {

	/**
	 * Not injected. It must be assigned before the callbacks run, because every callback except
	 * onCreateActionMode dereferences it.
	 */
	ICheckedExpensesList checkedExpenses;

	@Inject
	Activity activity;

	@Inject
	ExpensesHelper expensesHelper;

	@Override
	public final boolean onActionItemClicked(final android.support.v7.view.ActionMode actionMode, final MenuItem item) {
		Ln.d("onActionItemClicked");
		boolean result = false;
		// With nothing checked, the click is left unhandled and false is returned, even for a
		// known item id.
		if (!checkedExpenses.getCheckedExpenses().isEmpty()) {
			switch (item.getItemId()) {
				case R.id.receipt_list_menu_edit:
					checkedExpenses.editSelected();
					result = true;
					break;
				case R.id.receipt_list_menu_export:
					checkedExpenses.exportSelected();
					result = true;
					break;
				case R.id.receipt_list_menu_delete:
					checkedExpenses.deleteSelected();
					result = true;
					break;
				default:
					break;
			}
		}
		return result;
	}

	@Override
	public final boolean onCreateActionMode(final android.support.v7.view.ActionMode actionMode, final Menu menu) {
		Ln.d("onCreateActionMode");
		activity.getMenuInflater().inflate(R.menu.receipt_present_action_menu, menu);
		return true;
	}

	@Override
	public final void onDestroyActionMode(final android.support.v7.view.ActionMode actionMode) {
		Ln.d("onDestroyActionMode");
		// Runs whenever the mode ends, including through the finish() call in onPrepareActionMode,
		// so the list's selection is always cleared then.
		checkedExpenses.clearSelection();
	}

	@Override
	public final boolean onPrepareActionMode(final android.support.v7.view.ActionMode actionMode, final Menu menu) {

		Ln.d("onPrepareActionMode");
		List<Expense> selectedExpenses = checkedExpenses.getCheckedExpenses();
		if (selectedExpenses.isEmpty()) {
			// An empty selection ends the mode here, which in turn triggers onDestroyActionMode.
			actionMode.finish();
			return true;
		}

		// The title is just the count. For example, three checked expenses give the title "3".
		actionMode.setTitle(String.valueOf(selectedExpenses.size()));

		boolean shouldEnableExportMenuItem = expensesHelper.shouldEnableExportOption(selectedExpenses);
		menu.findItem(R.id.receipt_list_menu_export).setVisible(shouldEnableExportMenuItem)
			.setEnabled(shouldEnableExportMenuItem);

		boolean shouldEnableDeleteMenuItem = expensesHelper.shouldEnableDeleteOption(selectedExpenses);
		menu.findItem(R.id.receipt_list_menu_delete).setVisible(shouldEnableDeleteMenuItem)
			.setEnabled(shouldEnableDeleteMenuItem);

		// only enable the edit icon if exactly one selected
		// always disable the edit icon if more than one is selected
		if (selectedExpenses.size() == 1) {
			boolean shouldEnableEditMenuItem =
					expensesHelper.shouldEnableEditOption(selectedExpenses.get(0));
			menu.findItem(R.id.receipt_list_menu_edit)
				.setVisible(shouldEnableEditMenuItem)
				.setEnabled(shouldEnableEditMenuItem);
		} else {
			menu.findItem(R.id.receipt_list_menu_edit)
				.setVisible(false)
				.setEnabled(false);
		}

		return true;
	}
}

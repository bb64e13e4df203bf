/*
 * Fetches two expense lists from the server, fills in type names on the second list's items and
 * sets a send time on its expenses that lack one, then merges the lists. The merged result goes to
 * local storage in one save, after which the fetch-pending flag is set. Any IOException or
 * ApiClientException from either fetch or the save ends the method before the flag is set.
 */
package com.sytanix.sync;

import com.sytanix.api.ApiClient;
import com.sytanix.api.ApiClientException;
import com.sytanix.dataservices.prefs.FetchExpensesPendingDataService;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.json.ExpensesResponse;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseItem;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.model.ExpenseType;
import com.sytanix.util.ExpenseTypeHelper;
import com.sytanix.util.StringHelper;

import java.io.IOException;

import javax.inject.Inject;

public class ExpenseItemsListDownloader {

	@Inject
	ApiClient apiClient;
	@Inject
	ExpensesDataService expensesDataService;
    @Inject
    FetchExpensesPendingDataService fetchExpensesDataService;
	@Inject
	ExpenseTypeHelper expenseTypeHelper;

	public final void downloadExpenses() throws IOException, ApiClientException
	{

    // This is the third argument of the first getExpenses call; the second call passes 500 in that
    // position.
    final int NOTOUCH = 0;

    final ExpensesResponse pendingExpenses = apiClient.getExpenses(true, false, NOTOUCH);
    final ExpensesResponse reconciledExpenses = apiClient.getExpenses(false, true, 500);
    for (ExpenseItem expenseItem : reconciledExpenses.getExpenseItems()) {
        // Items with a type code take their display name from ExpenseTypeHelper. A null item, an
        // empty or unknown code, or a type without a name leaves the item unchanged.
        if (expenseItem != null && StringHelper.isNotNullOrEmpty(expenseItem.getExpenseTypeCode())) {
            final String expenseTypeCode = expenseItem.getExpenseTypeCode();
            final ExpenseType expenseType = expenseTypeHelper.findTypeByKey(expenseTypeCode);
            if (expenseType != null && StringHelper.isNotNullOrEmpty(expenseType.getName())) {
                expenseItem.setExpenseType(expenseType.getName());
            }
        }
    }

    // Expenses without a send time are treated as exported two minutes after creation
    for (Expense expense : reconciledExpenses.getExpenses()) {
        // For example, an expense created at 10:00 with no send time gets 10:02 and the status
        // EXPORTED; expenses that already have a send time keep their status.
        if (expense.getSendToCteAt() == null) {
            expense.setSendToCteAt(expense.getCreatedAt().plusMinutes(2));
            expense.setParsingStatusCode(ExpenseParseCode.EXPORTED);
        }
    }

		// The reconciled lists are appended to the pending response, so saving pendingExpenses
		// alone stores both.
		pendingExpenses.append(reconciledExpenses);

		expensesDataService.saveOnlineExpenses(pendingExpenses);

    fetchExpensesDataService.markFetchExpensesPending();
	}
}

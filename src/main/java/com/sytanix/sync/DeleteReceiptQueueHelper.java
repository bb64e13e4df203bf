/*
 * Queue step that deletes one expense on the server and then in local storage, supplying
 * QUEUED_FOR_DELETE as its queued parse code. Some server errors are treated as a finished delete.
 * In every case that does not throw, the same Expense object is returned marked SUCCESS_HIDDEN.
 */
package com.sytanix.sync;

import com.sytanix.api.ApiClient;
import com.sytanix.api.ApiClientException;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;

import java.io.IOException;

import javax.inject.Inject;

public class DeleteReceiptQueueHelper extends ReceiptQueueHelperDefault {

	@Inject ExpensesDataService expensesDataService;
	@Inject ApiClient apiClient;

	@Override
	protected final Expense syncExpense(Expense expense)
			throws IOException, ApiClientException, CloneNotSupportedException {
		try {
			apiClient.deleteExpense(expense.getId());
			expensesDataService.deleteExpense(expense);
		}
		catch (ApiClientException e) {
			// A client error, or an already-exported code whose message contains the
			// ALREADY_EXPORTED name, still removes the local row; other API errors propagate and
			// leave it in place.
			if (e.errorCode == ApiClientException.ApiErrorType.CLIENT_ERRORS.code
					|| (e.errorCode == ApiClientException.ApiErrorType.ALREADY_EXPORTED.code
					    && e.getErrorMessage() != null
					    && e.getErrorMessage().contains(ApiClientException.ApiErrorType.ALREADY_EXPORTED.toString()))) {
				expensesDataService.deleteExpense(expense);
			}
			else {
				throw e;
			}
		}
		// returnedExpense is the argument itself, so the caller's Expense is changed as well.
		Expense returnedExpense = expense;
		returnedExpense.setParsingStatusCode(ExpenseParseCode.SUCCESS_HIDDEN);
		return returnedExpense;
	}

	@Override
	protected final ExpenseParseCode getQueuedParseCode() {
		return ExpenseParseCode.QUEUED_FOR_DELETE;
	}
}

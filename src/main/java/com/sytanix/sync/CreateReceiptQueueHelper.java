/*
 * Queue step that creates one expense on the server through ApiClient. When the expense has
 * images, it moves the image mapping from the local id to the id the server assigned. The queue
 * handling comes from ReceiptQueueHelperWithFeedback; this class supplies QUEUED_FOR_CREATION as
 * its queued parse code.
 */
package com.sytanix.sync;

import com.sytanix.api.ApiClient;
import com.sytanix.api.ApiClientException;
import com.sytanix.api.ResizeFailedException;
import com.sytanix.dataservices.json.ImageMappingDataService;
import com.sytanix.metrics.Metrics;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;

import java.io.IOException;

import javax.inject.Inject;

public class CreateReceiptQueueHelper extends ReceiptQueueHelperWithFeedback {

	@Inject
	ApiClient apiClient;
	@Inject
	ImageMappingDataService images;
	@Inject
	Metrics metrics;

	@Override
	protected final Expense syncExpense(Expense expense) throws IOException, ApiClientException, CloneNotSupportedException {
		Expense createdExpense = null;
		try {
			createdExpense = apiClient.createExpense(expense);
			if(expense.getTotalImageCount() > 0) {
                images.replaceImageId(expense.getId(),createdExpense.getId());
            }
		}
		catch (ApiClientException e) {
			// A client-error code deletes the local expense and the method returns null; any other
			// API error is rethrown to the caller.
			if (e.errorCode == ApiClientException.ApiErrorType.CLIENT_ERRORS.code) {
				expensesDataService.deleteExpense(expense);
			}
			else {
				throw e;
			}
		}
		catch (ResizeFailedException e) {
			// A resize failure is only recorded in metrics. The method then returns whatever
			// createdExpense holds, which is null if createExpense itself threw.
			metrics.trackWithStringValue(Metrics.Category.EXPENSELIST_SENDEXPENSE_FAILED,
			                             Metrics.Event.EVENT, Metrics.Label.ERROR_KEY,
			                             e.getMessage());
		}

		return createdExpense;
	}

	@Override
	protected final ExpenseParseCode getQueuedParseCode() {
		return ExpenseParseCode.QUEUED_FOR_CREATION;
	}
}

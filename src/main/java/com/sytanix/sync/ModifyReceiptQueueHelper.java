/*
 * Pushes local edits to an expense, and to its detail item when there is one, to the server for
 * expenses queued for modify. It returns a clone filled from the server's responses and marked
 * PARSED, and the base class merges that clone into the stored expense.
 */
package com.sytanix.sync;

import com.sytanix.api.ApiClient;
import com.sytanix.api.ApiClientException;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;

import java.io.IOException;

import javax.inject.Inject;

public class ModifyReceiptQueueHelper extends ReceiptQueueHelperWithFeedback {
    @Inject
    ApiClient apiClient;

    @Override
    protected ExpenseParseCode getQueuedParseCode() {
        return ExpenseParseCode.QUEUED_FOR_MODIFY;
    }

    @Override
    protected Expense syncExpense(final Expense expense)
        throws IOException, ApiClientException, CloneNotSupportedException {
        // Work happens on a clone so that the original stays unchanged as the merge source. If a
        // save throws, the base records the error on the original.
        final Expense expenseToPersist = expense.clone();
        expenseToPersist.copyFrom(apiClient.saveExpense(expense.getId(), expense));
        if (expense.getDetail() != null) {
            expenseToPersist.setDetail(apiClient.updateExpenseItem(expense.getDetail().getId(), expense.getDetail()));
        }
        expenseToPersist.setParsingStatusCode(ExpenseParseCode.PARSED);
        return expenseToPersist;
    }
}

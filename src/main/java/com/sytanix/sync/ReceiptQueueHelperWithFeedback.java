package com.sytanix.sync;

import com.sytanix.api.ApiClientException;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;

import java.io.IOException;

import javax.inject.Inject;

public abstract class ReceiptQueueHelperWithFeedback extends ReceiptQueueHelperDefault {

    @Inject
    ExpensesDataService expensesDataService;

    /**
     * On success, the synced copy, if any, is merged into the stored expense. On a checked failure, the
     * error code and message are saved on the expense instead. Unchecked exceptions are not caught
     * here.
     */
    @Override
    protected final void processExpense(final Expense nonSyncedEntity) {
        // Still the input instance when syncExpense throws, so errors are recorded on the original
        // expense.
        Expense outputInstance = nonSyncedEntity;
        Exception error;
        try {
            outputInstance = syncExpense(nonSyncedEntity);
            // A null result (the create helper's client error or resize failure) has nothing to
            // merge.
            if (outputInstance != null) {
                expensesDataService.mergeExpense(nonSyncedEntity, outputInstance);
            }
            return;
        } catch (CloneNotSupportedException | IOException | ApiClientException e) {
            error = e;
        }
        // on failure the error is stored on the expense
        error.printStackTrace();
        // 99 is used for failures that do not come from the API
        int errorCode = error instanceof ApiClientException ? ((ApiClientException) error).getErrorCode() :
            99;

        // Code 199 needs the user to act. Any other code keeps the queued parse code, so the next
        // run retries it.
        if (errorCode == 199) {
            outputInstance.setParsingStatusCode(ExpenseParseCode.INTERVENTION_NEEDED);
        }

        outputInstance.setBackgroundOperationErrorResponseCode(errorCode);
        outputInstance.setBackgroundOperationErrorResponseMessage(error.getMessage());
        expensesDataService.saveExpenseAndRefresh(outputInstance);
    }
}

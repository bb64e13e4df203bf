/*
 * Runs the modify flow for expenses queued for both modify and export. It then puts the saved copy
 * back in the export queue, where ExportReceiptQueueHelper, run later in the same SyncAdapter
 * pass, sends it.
 */
package com.sytanix.sync;

import com.sytanix.api.ApiClientException;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;

import java.io.IOException;

public final class ModifyAndExportReceiptQueueHelper extends ModifyReceiptQueueHelper {

    @Override
    protected final ExpenseParseCode getQueuedParseCode() {
        return ExpenseParseCode.QUEUED_FOR_MODIFY_AND_EXPORT;
    }

    @Override
    protected final Expense syncExpense(final Expense expense)
        throws IOException, ApiClientException, CloneNotSupportedException {
        final Expense modifiedExpense = super.syncExpense(expense);
        // This replaces the PARSED status set by the parent, so the export queue selects the
        // expense.
        modifiedExpense.setParsingStatusCode(ExpenseParseCode.QUEUED_FOR_EXPORT);
        return modifiedExpense;
    }
}

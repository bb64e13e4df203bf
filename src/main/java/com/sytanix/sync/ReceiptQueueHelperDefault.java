/*
 * Template for the queue processors. processQueue loads the expenses whose parse code equals
 * getQueuedParseCode and hands each one to processExpense. In this default version, processExpense
 * runs syncExpense, ignores the expense it returns, and prints any exception. After an exception
 * it moves on to the next expense. Subclasses override processExpense to persist the results.
 */
package com.sytanix.sync;

import com.sytanix.api.ApiClientException;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;

import java.io.IOException;
import java.util.Collections;

import javax.inject.Inject;

/**
 * this class processes the expenses stored in the database under the queued parse code
 */
public abstract class ReceiptQueueHelperDefault {

    @Inject
    ExpensesDataService expensesDataService;

    public final void processQueue() {
        for (Expense e : expensesDataService.queryExpensesByParseCodes(false, Collections.singletonList(getQueuedParseCode()))) {
            processExpense(e);
        }
    }

    protected void processExpense(final Expense nonSyncedExpense) {
        try {
            // The returned expense is discarded, so nothing is saved here unless syncExpense saves
            // it itself.
            syncExpense(nonSyncedExpense);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract ExpenseParseCode getQueuedParseCode();

    protected abstract Expense syncExpense(final Expense expense)
        throws IOException, ApiClientException, CloneNotSupportedException;

}

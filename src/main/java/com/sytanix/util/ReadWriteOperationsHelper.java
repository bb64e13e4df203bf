/*
 * Queues expenses for export or deletion by writing their parsing status; nothing is exported or
 * deleted here. exportPendingExpenses and the single-id overloads all funnel into queueForExport
 * or deleteExpenses, which write through ExpensesDataService.
 */
package com.sytanix.util;

import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.model.ExpensesHelper;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class ReadWriteOperationsHelper extends ReadOnlyOperationsHelper {

    @Inject
    ExpensesDataService expensesDataService;
    @Inject
    ExpensesHelper expensesHelper;

    /**
     * Queues every expense whose parse code is in ExpenseParseCode's export list.
     */
    public final void exportPendingExpenses() {
        List<Expense> expenses = expensesDataService.queryExpensesByParseCodes(false, ExpenseParseCode.getExportList());
        List<Long> expenseIds = expensesHelper.getExpenseIds(expenses);
        queueForExport(expenseIds);
    }

    public final void queueForExport(final List<Long> expenseIds) {
        expensesDataService.setParsingStatusForIds(expenseIds, ExpenseParseCode.QUEUED_FOR_EXPORT);
    }

    public final void queueForExport(final long expenseId) {
        queueForExport(Arrays.asList(expenseId));
    }
	
    /**
     * Ids are matched as backend ids, and the method returns early when nothing matches. Offline
     * receipts are marked QUEUED_FOR_DELETE one by one and saved with a refresh. Online ones not
     * already queued are updated in one bulk status write, so an online receipt that is already
     * queued is not written again.
     */
    public final void deleteExpenses(final List<Long> expenseIds) {
        List<Expense> expenses = expensesDataService.database.findExpensesByBackendIds(expenseIds);
        if (expenses.isEmpty())
            return;

        Predicate<Expense> onlineFilter = new Predicate<Expense>() {
            @Override
            public boolean apply(Expense input) {
                return !input.isOfflineReceipt() && !input.isQueuedForDelete();
            }
        };

        Predicate<Expense> offlineFilter = new Predicate<Expense>() {
            @Override
            public boolean apply(Expense input) {
                return input.isOfflineReceipt();
            }
        };

        // Collections2.filter returns lazy views over the list, so each predicate runs only when
        // its view is iterated.
        Collection<Expense> filteredOffline = Collections2.filter(expenses, offlineFilter);
        if (!filteredOffline.isEmpty()) {
            for (Expense offlineExpense : filteredOffline) {
                offlineExpense.setParsingStatusCode(ExpenseParseCode.QUEUED_FOR_DELETE);
                expensesDataService.saveExpenseAndRefresh(offlineExpense);
            }
        }

        Collection<Expense> filteredOnline = Collections2.filter(expenses, onlineFilter);
        if (!filteredOnline.isEmpty()) {
            List<Long> expensesIds = expensesHelper.getExpenseIds(filteredOnline);
            expensesDataService.setParsingStatusForIds(expensesIds, ExpenseParseCode.QUEUED_FOR_DELETE);
        }
    }

    public final void deleteExpense(final long expenseId) {
        deleteExpenses(Arrays.asList(expenseId));
    }
}

package com.sytanix.dataservices.sql;

import com.sytanix.model.Expense;
import com.google.common.base.Predicate;

import javax.annotation.Nullable;

/**
 * Matches expenses queued for resend. A null gives false; any non-Expense argument throws
 * ClassCastException.
 */
public final class ExpensesDataService$2 implements Predicate {
    final ExpensesDataService expensesDataService;

    public ExpensesDataService$2(ExpensesDataService expensesdataservice)
    {
        expensesDataService = expensesdataservice;
    }

    @Override
    public final boolean apply(@Nullable Object obj)
    {
        Expense expense = (Expense) obj;
        return expense != null && expense.isQueuedForResend();
    }
}

package com.sytanix.dataservices.sql;

import com.sytanix.model.Expense;
import com.google.common.base.Predicate;

import javax.annotation.Nullable;

/**
 * Matches expenses queued for delete. A null gives false; any non-Expense argument throws
 * ClassCastException.
 */
public final class ExpensesDataService$3 implements Predicate {
    final ExpensesDataService expensesDataService;

    public ExpensesDataService$3(ExpensesDataService expensesdataservice)
    {
        expensesDataService = expensesdataservice;
    }

    @Override
    public final boolean apply(@Nullable Object obj)
    {
        Expense expense = (Expense) obj;
        return expense != null && expense.isQueuedForDelete();
    }
}

/*
 * Posts an ExpensesExportedEvent with an expense's amount and currency code through the static
 * EventBusHelper.post. Null expenses are skipped, and a null currency code is sent as an empty
 * string.
 */
package com.sytanix.util;

import com.sytanix.model.ExpenseItem;
import com.sytanix.service.events.ExpensesExportedEvent;

import javax.inject.Inject;

public class ExpenseExportEventHelper {

    @Inject
    EventBusHelper eventBusWrapper;

    public static void postExportedEvent(ExpenseItem expense) {
        if (expense == null) {
            return;
        }
        String currencyCode = expense.getCurrencyCode();
        EventBusHelper.post(new ExpensesExportedEvent(expense.getAmount(), (currencyCode == null) ? "" : currencyCode));
    }

}

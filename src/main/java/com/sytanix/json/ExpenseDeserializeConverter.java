/*
 * Post-deserialization converter that adjusts an expense's parsing status from its export and
 * manual flags before the expense is returned.
 */
package com.sytanix.json;

import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;
import com.fasterxml.jackson.databind.util.StdConverter;

public class ExpenseDeserializeConverter extends StdConverter<Expense, Expense> {
  @Override
  public Expense convert(Expense expense) {
    //send to cte always overrides status
    if (expense.getSendToCteAt() != null) {
      expense.setParsingStatusCode(ExpenseParseCode.EXPORTED);
    } else {
      // A manual expense that is not yet sent is marked as queued for export on the server, unless
      // it is already exported or queued for creation.
      if (expense.isManualExpense() && expense.getParsingStatusCode() != ExpenseParseCode.EXPORTED && expense.getParsingStatusCode() != ExpenseParseCode.QUEUED_FOR_CREATION) {
        expense.setParsingStatusCode(ExpenseParseCode.QUEUED_FOR_EXPORT_ON_SERVER);
      }
    }
    return expense;
  }
}

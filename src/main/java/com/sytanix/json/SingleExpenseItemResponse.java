/*
 * JSON reply wrapping one expense item under "expenseItem", on top of the shared error fields. The
 * no-argument constructor lets Jackson build it, and the other wraps an item directly.
 */
package com.sytanix.json;

import com.sytanix.model.ErrorResponse;
import com.sytanix.model.ExpenseItem;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SingleExpenseItemResponse extends ErrorResponse {

  @JsonProperty("expenseItem")
  private ExpenseItem expenseItem;

  public SingleExpenseItemResponse() { expenseItem = null; }
  public SingleExpenseItemResponse(ExpenseItem expenseItem) { this.expenseItem = expenseItem; }

  public ExpenseItem getExpenseItem() {
    return expenseItem;
  }

  public void setExpenseItem(ExpenseItem expenseItem) {
    this.expenseItem = expenseItem;
  }

}

package com.sytanix.json;

import com.sytanix.model.ErrorResponse;
import com.sytanix.model.Expense;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of PUT /expenses/{id}: {"expense": Expense}.
 */
public class SingleExpenseResponse extends ErrorResponse {

  @JsonProperty("expense")
  private Expense expense;

  /**
   * Jackson uses the no-arg constructor. expense stays null when the JSON has no "expense" key.
   */
  public SingleExpenseResponse() { expense = null; }
  public SingleExpenseResponse(Expense expense) { this.expense = expense; }

  public Expense getExpense() {
    return expense;
  }

  public void setExpense(Expense expense) {
    this.expense = expense;
  }
}

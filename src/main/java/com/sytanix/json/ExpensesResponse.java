/*
 * JSON reply listing expenses and their detail items, on top of the shared error fields. The
 * derived views first remove duplicate items by expense id, then index them by that id.
 * getExpenseMasters uses the index to attach each item to the expense with the same id, and append
 * adds the lists of another reply to this one.
 */
package com.sytanix.json;

import com.sytanix.model.ErrorResponse;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseItem;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

public class ExpensesResponse extends ErrorResponse {

  @JsonProperty("expenses")
  private List<Expense> expenses;

  @JsonProperty("expenseItems")
  private List<ExpenseItem> expenseItems;

  public List<Expense> getExpenses() {
    return expenses;
  }

  public void setExpenses(List<Expense> expenses) {
    this.expenses = expenses;
  }

  public List<ExpenseItem> getExpenseItems() {
    // A null field yields a new empty list each time; it is not stored.
    return (expenseItems == null) ? new LinkedList<ExpenseItem>() : expenseItems;
  }

  public void setExpenseItems(List<ExpenseItem> expenseItems) {
    this.expenseItems = expenseItems;
  }

  @JsonIgnore
  public List<ExpenseItem> getExpenseItemsUnique() {
    Comparator<ExpenseItem> comparator = new Comparator<ExpenseItem>() {
      @Override
      public int compare(ExpenseItem o1, ExpenseItem o2) {
        return Longs.compare(o1.getExpenseId(), o2.getExpenseId());
      }
    };
    Set<ExpenseItem> set = new TreeSet<ExpenseItem>(comparator);
    set.addAll(getExpenseItems());
    return Arrays.asList(set.toArray(new ExpenseItem[set.size()]));
  }

  @JsonIgnore
  public List<Expense> getExpenseMasters() {
    Map<Long, ExpenseItem> detailMap = getResponseItemsMap();

    List<Expense> response = new ArrayList<Expense>();
    for (Expense expense : this.getExpenses()) {
      if ( expense != null ) {
        expense.setDetail(detailMap.get(expense.getId()));
        response.add(expense);
      }
    }

    return response;
  }

  @JsonIgnore
  public Map<Long, ExpenseItem> getResponseItemsMap() {
    Function<ExpenseItem, Long> keyFunction = new Function<ExpenseItem, Long>() {
      @Override
      public Long apply(@Nullable ExpenseItem input) {
        return input != null ? input.getExpenseId() : -1L;
      }
    };

    return Maps.uniqueIndex(this.getExpenseItemsUnique(), keyFunction);
  }

  @JsonIgnore
  public void append(ExpensesResponse response) {
    // Adds into this reply's expense list in place, so it must be non-null and modifiable.
    this.getExpenses().addAll(response.getExpenses());
    // getExpenseItems gives a throwaway list while the field is null, so the appended items are
    // kept in a list that is then stored.
    List<ExpenseItem> items = this.getExpenseItems();
    items.addAll(response.getExpenseItems());
    this.expenseItems = items;
  }
}

package com.sytanix.util;

import android.view.View;

import com.sytanix.model.Expense;
import com.sytanix.view.binders.ExpenseMasterBinder;

public final class ExpenseViewUtil
{
  /**
   * Walks from the view up through its parents and returns the tag of the nearest one holding an
   * Expense, or null. The walk stops at the first parent that is not a View (the window's root).
   */
  public static Expense findExpense(View view)
  {
    for (Object current = view; current instanceof View; current = ((View)current).getParent()) {
      if ((((View)current).getTag() instanceof Expense)) {
        return (Expense)((View)current).getTag();
      }
    }
    return null;
  }
  
  /**
   * Returns -1 when no ancestor carries a ReceiptTag. This includes when the walk reaches a parent
   * that is not a View and the cast fails.
   */
  public static long findExpenseMasterId(View view)
  {
    try
    {
      for (Object current = view; current != null; current = (View)((View)current).getParent()) {
        if ((((View)current).getTag() instanceof ExpenseMasterBinder.ReceiptTag))
        {
          return ((ExpenseMasterBinder.ReceiptTag)((View)current).getTag()).id;
        }
      }
    }
    catch (ClassCastException ignored) {}
    return -1L;
  }
}

/*
 * Filters the expenses held by a receipt list adapter by a search term, keeping those whose
 * detail's vendor or expense type contains the term, ignoring case. Under the Android Filter
 * contract, performFiltering builds the result away from the UI thread from adapter.expenses.
 * publishResults then hands that result to the adapter through setExpenses and refreshes the list.
 */
package com.sytanix.adapter;

import android.widget.Filter;

import com.sytanix.fragment.ReceiptListFragment;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseItem;
import com.sytanix.util.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ReceiptListFilter extends Filter {
    private ReceiptListFragment.ReceiptListAdapter adapter;

    public ReceiptListFilter(ReceiptListFragment.ReceiptListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        // With no expenses, results stay at count 0 and publishResults sets an empty list; an
        // empty constraint restores the full list.
        if (adapter.expenses != null && StringHelper.isNotNullOrEmpty(constraint)) {
            // Lowercasing the term with the default locale, as the fields are lowercased below,
            // makes the match case-insensitive: a constraint of "Taxi" becomes "taxi" and matches
            // a vendor named "City TAXI".
            String searchString = constraint.toString().toLowerCase(Locale.getDefault());
            List<Expense> subset = new ArrayList<>();
            subset.addAll(filterExpenses(searchString));
            results.values = subset;
            results.count = subset.size();
        } else if (adapter.expenses != null) {
            results.values = adapter.expenses;
            results.count = adapter.expenses.size();
        }
        return results;
    }

    /**
     * Keeps the adapter's order and returns a new list, so an expense whose detail does not match,
     * or has no detail, is left out.
     */
    private List<Expense> filterExpenses(String searchString) {
        List<Expense> expenses = new ArrayList<>();
        for (Expense expense : adapter.expenses) {
            if (checkDetail(searchString, expense.getDetail())) {
                expenses.add(expense);
            }
        }
        return expenses;
    }

    private boolean checkDetail(String term, ExpenseItem detail) {
        // A null detail never matches, and an empty or null vendor or expense type is skipped
        // rather than tested.
        return detail != null &&
                ((StringHelper.isNotNullOrEmpty(detail.getVendor()) &&
                        // inexpensive test first
                        detail.getVendor().toLowerCase(Locale.getDefault()).contains(term))
                        ||
                        (StringHelper.isNotNullOrEmpty(detail.getExpenseType()) &&
                                detail.getExpenseType().toLowerCase(Locale.getDefault()).contains(term)));
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Checking the count rather than values keeps a null values field from reaching
        // setExpenses.
        if (results.count > 0) {
            // set subset
            adapter.setExpenses((List<Expense>) results.values);
        } else {
            adapter.setExpenses(Collections.<Expense>emptyList());
        }
        adapter.notifyDataSetChanged();
    }
}

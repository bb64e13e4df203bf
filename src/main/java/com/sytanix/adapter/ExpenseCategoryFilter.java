package com.sytanix.adapter;

import android.widget.Filter;

import com.sytanix.model.ExpenseType;
import com.sytanix.model.ExpenseTypeGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import roboguice.util.Strings;

/** Provides filtering for the category list adapter */
public final class ExpenseCategoryFilter extends Filter {
    private ExpenseCategoryListAdapter adapter;

    public ExpenseCategoryFilter(ExpenseCategoryListAdapter adapter) { this.adapter = adapter; }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        // With no groups loaded, count 0 makes publishResults show an empty list instead of
        // reading values.
        if (adapter.allGroups == null) {
            synchronized (this) { // lock while we set the result fields to nullish value
                results.count = 0;
                results.values = null;
            } // lock released
        } else if (Strings.isEmpty(constraint)) {
            synchronized (this) { // lock while we set the result fields
                results.count = adapter.allGroups.size();
                // An empty constraint publishes the adapter's own allGroups list, not a copy.
                results.values = adapter.allGroups;
            } // lock released
        } else {
            // Lowercased with the default locale, the same as the names below, so matching ignores
            // case.
            String searchString = constraint.toString().toLowerCase(Locale.getDefault());
            List<ExpenseTypeGroup> subset = new ArrayList<>();

            for (ExpenseTypeGroup item : adapter.allGroups) {
                // A group whose name matches is kept whole. Otherwise a new group holding only the
                // matching types is built, so filteredGroups can hold groups that are not in
                // allGroups.
                ExpenseTypeGroup match = null;
                // inexpensive test first
                if (item.getName().toLowerCase(Locale.getDefault()).contains(searchString)) {
                    match = item;
                } else {
                    // expensive
                    for (ExpenseType type : item.getTypes()) {
                        if ((type.getName().toLowerCase(Locale.getDefault()).contains(searchString))) {
                            if (match == null) { // lazy create the container
                                match = new ExpenseTypeGroup();
                                match.setName(item.getName());
                            }
                            match.addType(type);
                        }
                    }
                }

                if (match != null) {
                    // only add anything that has content
                    subset.add(match);
                }
            }

            synchronized (this) { // lock while we set the result fields
                results.count = subset.size();
                results.values = subset;
            } // lock released
        }

        // Called from performFiltering, before publishResults, so the listener runs on the
        // Filter's worker thread.
        adapter.listener.onFiltered(results.count);
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Count 0 maps to an empty list, which also covers the null values set when allGroups is
        // null.
        List<ExpenseTypeGroup> subset = ((results.count > 0) ? (List<ExpenseTypeGroup>) results.values : Collections.<ExpenseTypeGroup>emptyList());
        // set the subset of results
        adapter.filteredGroups = subset;
        adapter.notifyDataSetChanged();
    }
}

package com.sytanix.db.query;

import com.sytanix.db.BaseFilter;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public final class ExpenseQueryBuilder {

    /**
     * Filters filters by category
     *
     * @param categoryName category to filter by
     */
    public final ArrayList<BaseFilter> filterByCategory(List<BaseFilter> filters, final String categoryName) {
        // Keeps only non-null filters whose className equals categoryName exactly, so a null
        // categoryName matches nothing. The matches are copied into a new list and the passed list
        // is not changed.
        return new ArrayList<BaseFilter>(Collections2.filter(filters, new Predicate<BaseFilter>() {

            @Override
            public boolean apply(@Nullable BaseFilter input) {
                return input != null && input.className != null && input.className.equals(categoryName);
            }
        }));
    }

    /**
     * Appends filter's conditions to a query builder
     *
     * @param where   link to a query builder to insert conditions into
     * @param filters list of filters to apply
     * @throws SQLException
     */
    public static void appendConditions(Where<?, ?> where, List<BaseFilter> filters)
            throws SQLException {
        // Joins all filters with "and", so three filters give f0 AND f1 AND f2. An empty list adds
        // no condition, and each filter writes its own condition into the same Where.
        for (int i = 0, length = filters.size(); i < length; i++) {
            filters.get(i).apply(where);
            // Do not add unnecessary "and" clause to the end of conditions
            if (i < (length - 1)) {
                where.and();
            }
        }

    }
}

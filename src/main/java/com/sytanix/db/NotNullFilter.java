/*
 * Requires every column named in the value list to be non-null; the column field stays null, since
 * the list carries the names. An empty list adds no clause.
 */
package com.sytanix.db;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public final class NotNullFilter extends BaseFilter<Void, List<String>, String> {

    public  NotNullFilter(List<String> val, String className) {
        super(null, val,className);
    }

    @Override
    public final void apply(Where where) throws SQLException {

        for (String aValue : value) {
            where.isNotNull(aValue);
        }
        // the clauses are joined with AND into one
        if (value.size() > 1) {
            where.and(value.size());
        }

    }
}

/*
 * Adds one ORMLite clause requiring the column to differ from the value; in SQL, rows where the
 * column is NULL do not match.
 */
package com.sytanix.db;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

public final class NotEqualsFilter extends BaseFilter<String, Object, String> {

    public NotEqualsFilter(final String columnName, final Object val, final String className) {
        super(columnName, val, className);
    }

    @Override
    public final void apply(final Where where) throws SQLException {
        where.ne(column, value);
    }
}

/*
 * Adds one ORMLite clause requiring the column to equal the value; the class name is only stored
 * in the base.
 */
package com.sytanix.db;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

public final class EqualsFilter extends BaseFilter<String, Object, String> {

    public EqualsFilter(String columnName, Object val, String className) {
        super(columnName, val, className);
    }

    @Override
    public final void apply(final Where where) throws SQLException {
        where.eq(column, value);
    }
}

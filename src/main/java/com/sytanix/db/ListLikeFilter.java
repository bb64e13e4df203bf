/*
 * Matches rows where any listed column contains the value as a substring, with one LIKE clause per
 * column; an empty column list adds no clause.
 */
package com.sytanix.db;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public final class ListLikeFilter extends BaseFilter<List<String>, String, String> {

    public ListLikeFilter(List<String> columnNames, String val, String className) {
        super(columnNames, val, className);
    }

    @Override
    public final void apply(Where where) throws SQLException {
        List<String> columns = column;
        for (int i = 0; i < columns.size(); i++) {
            where.like(columns.get(i), "%" + value + "%");
            // or() goes only between clauses, so columns [a, b] give a LIKE %v% OR b LIKE %v%.
            if (i < columns.size() - 1) {
                where.or();
            }
        }
    }
}

/*
 * Keeps expenses whose parsingStatusCode is in the given collection, or not in it when negated; it
 * is always tagged with Expense's class name.
 */
package com.sytanix.db;

import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collection;

public final class ParseCodeFilter extends BaseFilter<String, Collection<ExpenseParseCode>, String>{

    private boolean negate = false;

    public  ParseCodeFilter(final boolean negateParameter, final Collection<ExpenseParseCode> pcs) {
        super("parsingStatusCode", pcs, Expense.class.getName());
        negate = negateParameter;
    }

    @Override
    public final void apply(Where where) throws SQLException {
        if(negate){
            where = where.not();
        }
        where.in(column, value);
    }
}

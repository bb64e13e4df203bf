/*
 * Holds a column, a value and a target class name for one query condition; subclasses add it to an
 * ORMLite Where in apply, which here adds nothing.
 */
package com.sytanix.db;

import com.j256.ormlite.stmt.Where;

import java.io.Serializable;
import java.sql.SQLException;

public class BaseFilter<C, V, T> implements FilterListener, Serializable {
    C column;
    V value;

    public T className;

    BaseFilter(C column, V value, T className) {
        this.column = column;
        this.value = value;
        this.className = className;
    }

    public void apply(Where where) throws SQLException {


    }
}

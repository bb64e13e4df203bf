/*
 * Empty generic marker interface; BaseFilter implements it without type arguments.
 */
package com.sytanix.db;

public interface FilterListener<T, ID> {
}

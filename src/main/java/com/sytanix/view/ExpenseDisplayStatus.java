/*
 * Display states of an expense, each picking a receipt status indicator layout.
 */
package com.sytanix.view;

public enum ExpenseDisplayStatus {
    OK_DONE,
    IN_PROGRESS,
    PERMANENT_ERROR,
    RECOVERABLE_ERROR,
    TEMPORARY_FAILURE,
    EXPORTED
}

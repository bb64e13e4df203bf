/*
 * Maps one expense to the status shown for it. A null expense reads as a permanent error and an
 * exported one as exported. Otherwise a set error code picks recoverable, temporary or permanent
 * error, and only with no error code does the parse status decide.
 */
package com.sytanix.view.binders;

import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.view.ExpenseDisplayStatus;

public final class ExpenseStatusMapper {

    public static ExpenseDisplayStatus mapToExpenseState(Expense expense) {
        if (expense == null) {
            return ExpenseDisplayStatus.PERMANENT_ERROR;
        }

        if (expense.isExported()) {
            return ExpenseDisplayStatus.EXPORTED;
        }

        // -1 means that no error code is set
        Integer errorCode = expense.getBackgroundOperationErrorResponseCode();
        // A background-operation error code takes precedence; only when it is the no-error value
        // is the expense's own error code checked.
        if (errorCode.equals(Expense.ERROR_CODE_NO_ERROR)) {
            errorCode = expense.getExpenseErrorCode();
        }

        if (!errorCode.equals(Expense.ERROR_CODE_NO_ERROR)) {
            // Recoverable codes are tested first. Any other set code is a temporary failure only
            // if isTemporaryFailureCode accepts it, and a permanent error otherwise.
            if (isRecoverableFailure(errorCode)) {
                return ExpenseDisplayStatus.RECOVERABLE_ERROR;
            } else {
                return isTemporaryFailureCode(errorCode) ? ExpenseDisplayStatus.TEMPORARY_FAILURE : ExpenseDisplayStatus.PERMANENT_ERROR;
            }
        } else {
            ExpenseParseCode expenseParseCode = expense.getParsingStatusCode();
            // Manual or still-unparsed expenses show as in progress before any other parse code is
            // looked at.
            if (expense.isManualExpense() || expenseParseCode.isUnparsed()) {
                return ExpenseDisplayStatus.IN_PROGRESS;
            } else if (expenseParseCode.equals(ExpenseParseCode.UNREADABLE) || expenseParseCode.equals(ExpenseParseCode.EXPIRED) ||
                       expenseParseCode.equals(ExpenseParseCode.NOT_RECEIPT) || expenseParseCode.equals(ExpenseParseCode.OTHER) ||
                       expenseParseCode.equals(ExpenseParseCode.NO_IMAGE_FOUND) || expenseParseCode.equals(ExpenseParseCode.UPLOAD_WITHOUT_IMAGE)) {
                return ExpenseDisplayStatus.RECOVERABLE_ERROR;
            } else if (expenseParseCode.equals(ExpenseParseCode.PERMANENT_FAILURE)) {
                return ExpenseDisplayStatus.PERMANENT_ERROR;
            }
            // With no error code set, any parse code not named above counts as done.
            return ExpenseDisplayStatus.OK_DONE;
        }
    }

    private static boolean isRecoverableFailure(int errorCode) {
        return errorCode == 990 ||
            errorCode == 991 ||
            errorCode == 999 ||
            errorCode == 199;
    }

    public static boolean isTemporaryFailureCode(int code) {
        return code == 994 ||
               code == 996;
    }


}

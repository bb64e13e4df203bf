package com.sytanix.sortfilter;

import com.sytanix.R;

/**
 * This enum holds the source of an expense: NONE, EXPENSE_FROM_RECEIPT, EXPENSE_MANUALLY,
 * EXPENSE_TYPE and AMEX. Each source has a code and the messageId of the string resource describing it.
 */
public enum ExpenseSource {

    NONE(0, R.string.all_expenses),
    EXPENSE_FROM_RECEIPT(1, R.string.expense_created_receipt),
    EXPENSE_MANUALLY(2, R.string.expense_created_manually),
    EXPENSE_TYPE(3, R.string.expense_type_with_value),
    AMEX(4, R.string.amex_transaction);

    public int code;

    public int messageId;

    ExpenseSource(int code, int messageId) {
        this.code = code;
        this.messageId = messageId;
    }

    /**
     * Linear scan over all constants. Returns null when no constant has this code, so callers must
     * handle an unknown code.
     */
    public static ExpenseSource fromCode(int code) {
        for (ExpenseSource ss : ExpenseSource.values()) {
            if (ss.code == code) {
                return ss;
            }
        }
        return null;
    }

}

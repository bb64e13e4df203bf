/*
 * Shared text-binding rules for the expense list, plus injected formatters and helpers that
 * ExpenseMasterBinder reads through its binder field. bindText either shows a value, shows a
 * default prompt or hides the view, and Integer.MIN_VALUE means leave the text color unchanged.
 */
package com.sytanix.view.binders;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.sytanix.util.DateFormatUtils;
import com.sytanix.util.DollarValueFormatter;
import com.sytanix.util.ExpenseCurrencyHelper;
import com.sytanix.util.ExpenseTypeHelper;

import javax.inject.Inject;

public class ExpenseItemBinder {

    @Inject
    DollarValueFormatter dollarValueFormatter;
    @Inject
    ExpenseCurrencyHelper currencyHelper;
    @Inject
    DateFormatUtils dateFormatUtils;
    @Inject
    ExpenseTypeHelper expenseTypeHelper;

    /**
     * Passes no default text, so an empty value with showEmpty set makes the view INVISIBLE.
     */
    static void bindTextWithDefault(TextView textView, String text, int textColor, boolean isExportedExpense, boolean showEmpty) {
        bindText(textView, text, textColor, null, Integer.MIN_VALUE, isExportedExpense, showEmpty);
    }

    static void bindText(TextView textView, String text, int textColor, String defaultText, int colorForDefaultText, boolean isExportedExpense, boolean showEmpty) {
        if (textView == null) {
            return;
        }

        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
            // A value's color is applied only when showEmpty is true; with showEmpty false the
            // view keeps its current color.
            if (showEmpty && textColor != Integer.MIN_VALUE) {
                textView.setTextColor(textColor);
            }
        } else if (showEmpty) {
            if (!isExportedExpense && !TextUtils.isEmpty(defaultText)) {
                textView.setText(defaultText);
                textView.setVisibility(View.VISIBLE);
                if (colorForDefaultText != Integer.MIN_VALUE) {
                    textView.setTextColor(colorForDefaultText);
                }
            } else {
                textView.setVisibility(View.INVISIBLE);
            }
        } else {
            textView.setVisibility(View.GONE);
        }
    }

}

/*
 * Builds the rows of a home-screen collection widget that lists expenses. The host calls
 * onDataSetChanged to reload the list from the data service, and getCount and getViewAt then read
 * that list. For each position, getViewAt picks one of three layouts: a placeholder when no
 * expense exists, a parsed layout for processed or manual expenses without the retake error
 * option, or an analyzing layout otherwise. The parsed and analyzing rows also get status icons.
 * Every row carries a fill-in intent with the expense id and a widget flag, which the host merges
 * into the collection's pending-intent template.
 */
package com.sytanix.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.sytanix.R;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseItem;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.model.ExpenseType;
import com.sytanix.model.ExpensesHelper;
import com.sytanix.util.DollarValueFormatter;
import com.sytanix.util.ExpenseTypeHelper;
import com.sytanix.view.ExpenseDisplayStatus;
import com.sytanix.view.binders.ExpenseStatusMapper;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.joda.time.LocalDate;

import roboguice.RoboGuice;
import roboguice.util.Ln;
import roboguice.util.Strings;

public class WidgetReceiptViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    @Inject
    ExpensesHelper expensesHelper;
    /**
     * Starts empty, so until onDataSetChanged first runs, getCount returns 0 and getViewAt yields
     * only placeholder rows.
     */
    private List<Expense> expenses = Collections.emptyList();
    @Inject
    HoneycombLargeWidgetUtil largeWidgetUtil;
    @Inject
    ExpenseTypeHelper expenseTypeHelper;
    @Inject
    ExpensesDataService expensesDataService;

    /**
     * Instantiate a new factory.
     * 
     * @param context
     *            The application context
     */
    public WidgetReceiptViewsFactory(Context context) {
        // Injection runs before the context field is assigned; the @Inject fields are filled from
        // the injector tied to the given context.
        RoboGuice.injectMembers(context, this);
        this.context = context;
    }

    /**
     * A null expense or detail falls back to a new ExpenseItem, so the getters below read a
     * default object instead of dereferencing null.
     */
    private void populateParsedViews(RemoteViews row, Expense expense) {
        ExpenseItem detail;
        if (expense != null && expense.getDetail() != null) {
            detail = expense.getDetail();
        } else {
            detail = new ExpenseItem();
        }
        if (!Strings.isEmpty(detail.getDate())) {
            // Joda's LocalDate parses the string here; a non-empty value it cannot parse throws
            // IllegalArgumentException.
            LocalDate dt = new LocalDate(detail.getDate());
            row.setTextViewText(R.id.widget_list_view_date, largeWidgetUtil.dateFormatUtils.formatDate(dt));
            row.setViewVisibility(R.id.widget_list_view_date, View.VISIBLE);
        } else {
            row.setViewVisibility(R.id.widget_list_view_date, View.GONE);
        }
        // category & currency
        ExpenseType type = expenseTypeHelper.findTypeByKey(detail.getExpenseTypeCode());
        if (type != null) {
            HoneycombLargeWidgetUtil.setTextOrHide(row, R.id.receipt_category, type.getName());
        } else {
            row.setViewVisibility(R.id.receipt_category, View.GONE);
        }
        String lastPriceStr = DollarValueFormatter.formatDollarValue(detail.getAmount());
        String currencyToShow = detail.getCurrencyCode();
        // When the currency code is null, the currency view is left untouched as the layout
        // defines it, unlike the other fields, which always go through setTextOrHide.
        if (currencyToShow != null) {
            HoneycombLargeWidgetUtil.setTextOrHide(row, R.id.receipt_currency, currencyToShow);
        }
        HoneycombLargeWidgetUtil.setTextOrHide(row, R.id.widget_list_view_price, lastPriceStr);
        HoneycombLargeWidgetUtil.setTextOrHide(row, R.id.widget_list_view_vendor, detail.getVendor());
    }

    private void populateAnalyzingViews(RemoteViews row, Expense expense) {
        // Either error flag takes precedence, so an errored expense shows the error title rather
        // than its parsing-status title.
        if (expense.isHasBackgroundOperationError() || expense.isHasExpenseError()) {
            row.setTextViewText(R.id.widget_receipt_status, expensesHelper.getExpenseErrorMessageTitle(expense));
        } else {
            row.setTextViewText(R.id.widget_receipt_status, context.getString(expense.getParsingStatusCode().getResTitle()));
        }
        // Unlike the parsed row, the date here always comes from the creation time and is always
        // made visible.
        LocalDate dt = new LocalDate(expense.getCreatedAt());
        row.setTextViewText(R.id.unparsed_widget_list_view_date, largeWidgetUtil.dateFormatUtils.formatDate(dt));
        row.setViewVisibility(R.id.unparsed_widget_list_view_date, View.VISIBLE);
        // show ETA only when the helper says it should be displayed
        if (expensesHelper.shouldDisplayEta(expense)) {
            row.setViewVisibility(R.id.widget_processing_text, View.VISIBLE);
            row.setViewVisibility(R.id.widget_processing_time, View.VISIBLE);
            row.setTextViewText(R.id.widget_processing_time, largeWidgetUtil.averageTimeProcessor.formatProcessingTime(expense.getEta()));
        } else {
            row.setViewVisibility(R.id.widget_processing_text, View.GONE);
            row.setViewVisibility(R.id.widget_processing_time, View.GONE);
        }
    }

    private static void updateStatusIcons(RemoteViews row, Expense expense) {
        ExpenseDisplayStatus status = ExpenseStatusMapper.mapToExpenseState(expense);
        // show/hide appropriate icons
        row.setViewVisibility(R.id.receipt_ready_icon, View.GONE);
        row.setViewVisibility(R.id.receipt_error_icon, View.GONE);
        row.setViewVisibility(R.id.receipt_status_progress, View.GONE);
        row.setViewVisibility(R.id.receipt_status_temporary_failure, View.GONE);
        switch (status) {
        case EXPORTED:
            break;
        case PERMANENT_ERROR:
        case RECOVERABLE_ERROR:
            row.setViewVisibility(R.id.receipt_error_icon, View.VISIBLE);
            break;
        case OK_DONE:
            row.setViewVisibility(R.id.receipt_ready_icon, View.VISIBLE);
            break;
        case IN_PROGRESS:
            row.setViewVisibility(R.id.receipt_status_progress, View.VISIBLE);
            break;
        case TEMPORARY_FAILURE:
            row.setViewVisibility(R.id.receipt_status_temporary_failure, View.VISIBLE);
            break;
        // Any other status shows the ready icon, the same as OK_DONE.
        default:
            row.setViewVisibility(R.id.receipt_ready_icon, View.VISIBLE);
            break;
        }
    }

    @Override
    public int getCount() {
        return expenses.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so after a reload an id follows the slot rather than the expense in
        // it.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host use its default loading view.
        return null; // Use default view
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Ln.d("getViewAt " + position);
        Expense expense = null;
        // An out-of-range position, for example a stale index after the list shrinks, leaves
        // expense null and yields the placeholder layout instead of an exception.
        if (position >= 0 && position < expenses.size()) {
            expense = expenses.get(position);
        }
        RemoteViews row;
        if (expense == null) {
            row = new RemoteViews(context.getPackageName(), R.layout.widget_receipt_list_view_nonexistent);
        } else if ((expense.isProcessed() || expense.isManualExpense()) && !expense.isRetakeErrorOption()) {
            row = new RemoteViews(context.getPackageName(), R.layout.widget_receipt_list_view_parsed);
            populateParsedViews(row, expense);
            updateStatusIcons(row, expense);
        } else {
            row = new RemoteViews(context.getPackageName(), R.layout.widget_receipt_list_view_analyzing);
            populateAnalyzingViews(row, expense);
            updateStatusIcons(row, expense);
        }
        // add listener
        Intent intent = new Intent();
        // -1 marks the placeholder row, which has no expense behind it.
        intent.putExtra("com.sytanix.extra.expenseId", expense != null ? expense.getId() : -1L);
        intent.putExtra("com.sytanix.extra.widget", true);
        row.setOnClickFillInIntent(R.id.widget_list_view_row, intent);
        return row;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct layouts getViewAt can return: nonexistent, parsed and
        // analyzing.
        return 3;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Replaces the whole list. Guava's Lists.asList puts EXPORTED first, followed by the codes
        // from getNotVisibleForTheUIParseCodes. The host runs this callback off the UI thread, so
        // a blocking query is acceptable here.
        expenses = expensesDataService.queryExpensesByParseCodes(true, Lists.asList(ExpenseParseCode.EXPORTED, ExpenseParseCode.getNotVisibleForTheUIParseCodes()));
    }

    @Override
    public void onDestroy() {
    }

}

package com.sytanix.model;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.sytanix.dataservices.prefs.UserDataService;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.db.BaseFilter;
import com.sytanix.db.EqualsFilter;
import com.sytanix.db.ListLikeFilter;
import com.sytanix.db.NotEqualsFilter;
import com.sytanix.db.ParseCodeFilter;
import com.sytanix.util.NullSafeComparator;
import com.sytanix.util.StringHelper;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

/**
 * Loads expenses for one of three lists chosen by ID. List 1 passes EXPORTED, QUEUED_FOR_DELETE
 * and SUCCESS_HIDDEN to the parse-code filter with complement set. List 2 passes EXPORTED alone
 * without it. List 3 passes only the two hidden codes with complement set. Any other ID throws.
 */
public class SytanixLoader extends AsyncTaskLoader<List<Expense>> {

    @Inject
    UserDataService userDataService;
    @Inject
    ExpensesDataService expensesDataService;
    @Inject
    ExpensesHelper expensesHelper;

    private int loaderID;
    private DataObserverReceiver dataObserverReceiver;

    private Collection<ExpenseParseCode> expenseParseCodes;
    private boolean complement;

    private List<Expense> mData;

    public SytanixLoader(Context ctx, int loaderID) {
        super(ctx);

        this.loaderID = loaderID;

        switch (loaderID) {
            case 1:
                // Lists.asList puts EXPORTED ahead of the array, giving EXPORTED,
                // QUEUED_FOR_DELETE, SUCCESS_HIDDEN.
                expenseParseCodes = Lists.asList(ExpenseParseCode.EXPORTED,
                        ExpenseParseCode.getNotVisibleForTheUIParseCodes());
                complement = true;
                break;
            case 2:
                expenseParseCodes = Arrays.asList(ExpenseParseCode.EXPORTED);
                complement = false;
                break;
            case 3:
                expenseParseCodes = Arrays.asList(ExpenseParseCode.getNotVisibleForTheUIParseCodes());
                complement = true;
                break;
            default:
                throw new IllegalArgumentException("SytaNixLoader: Unknown loader ID");
        }
    }

    @Override
    public List<Expense> loadInBackground() {
        List<Expense> result = expensesDataService.queryExpenses(addExpenseFilters());
        // Without the sort preference, the list keeps whatever order the query returned.
        if (needSortByDateOnReceipt()) {
            sortExpensesByDateOnReceipt(result);
        }
        return result;
    }

    @Override
    public void deliverResult(List<Expense> data) {
        if (isReset()) {
            // no op
            return;
        }

        // The result is kept even while stopped, so onStartLoading can hand it over again without
        // a new query.
        mData = data;

        if (isStarted()) {
            // deliver result
            super.deliverResult(data);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        if (mData != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(mData);
        }

        // Begin watching the data.
        if (dataObserverReceiver == null) {
            // The receiver is created once and kept until onReset unregisters it, so restarting
            // does not create a second receiver.
            dataObserverReceiver = new DataObserverReceiver(this);
        }

        // Has the content changed since we last loaded?
        if (takeContentChanged() || mData == null) {
            // If data has changed, tell the Loader to load it.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // Clear data
        if (mData != null) {
            mData = null;
        }

        // Stop receiving broadcasts
        if (dataObserverReceiver != null) {
            dataObserverReceiver.unregister();
            dataObserverReceiver = null;
        }
    }

    /**
     * ID 2 is the only list that gets user search, filters and the date-on-receipt sort.
     */
    private boolean isHistoryLoader() {
        return loaderID == 2;
    }

    private boolean needSortByDateOnReceipt() {
        return isHistoryLoader() && userDataService.isSortByDateOnReceipt();
    }

    private List<BaseFilter> addExpenseFilters() {
        List<BaseFilter> filters = new ArrayList<>();

        // User search and filter settings apply only to the history list. Every list still gets
        // the parse-code filter, added last.
        if (isHistoryLoader()) {

            // See if we need to add the filter for search query.
            if (userDataService.isUserListSearchExpanded() &&
                    StringHelper.isNotNullOrEmpty(userDataService.getUserListSearchQuery())) {
                // The search text is matched against both the vendor column and the expense type
                // column of ExpenseItem.
                filters.add(new ListLikeFilter(Lists.newArrayList(
                        ExpenseItem.DB_FIELD_VENDOR, ExpenseItem.DB_FIELD_EXPENSE_TYPE), userDataService
                        .getUserListSearchQuery(), ExpenseItem.class.getName()));
            }

            // See if we need to add filters for processing engine. The manually created expenses
            // have processingEngine set to "U".
            if (userDataService.isFilterManual()) {
                filters.add(new EqualsFilter(Expense.DB_FIELD_NAME_PROCESSING_ENGINE, Expense.ENGINE_MANUAL,
                        Expense.class.getName()));
            }
            if (userDataService.isFilterFromReceipt()) {
                filters.add(new NotEqualsFilter(Expense.DB_FIELD_NAME_PROCESSING_ENGINE, Expense.ENGINE_MANUAL,
                        Expense.class.getName()));
            }

            // See if we need to add the filter for expenseType
            if (userDataService.isFilterExpenseType() &&
                    StringHelper.isNotNullOrEmpty(userDataService.getExpenseTypeFilter())) {
                filters.add(new EqualsFilter(ExpenseItem.DB_FIELD_EXPENSE_TYPE_CODE, userDataService.getExpenseTypeFilter(),
                        ExpenseItem.class.getName()));
            }

            // See if we need to add the filter for ccType
            if (userDataService.isFilterAmex()) {
                filters.add(new EqualsFilter(Expense.DB_FIELD_NAME_CC_TYPE, ExpenseCCType.AMEX.value(),
                        Expense.class.getName()));
            }

        }

        // Add filters for parse codes.
        filters.add(new ParseCodeFilter(complement, expenseParseCodes));

        return filters;

    }

    private void sortExpensesByDateOnReceipt(List<Expense> expenses) {
        // reverseOrder puts the greatest date on receipt first. Collections.sort is stable, so
        // expenses with equal dates keep the query order. The list passed in must be modifiable.
        Collections.sort(expenses, Collections.reverseOrder(new Comparator<Expense>() {
            @Override
            public int compare(Expense lhs, Expense rhs) {
                return NullSafeComparator.compare(expensesHelper.getExpenseDateOnReceipt(lhs),
                        expensesHelper.getExpenseDateOnReceipt(rhs));
            }
        }));
    }

}

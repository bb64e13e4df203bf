/*
 * Central access to stored expenses: saving, merging, deleting, querying by filters, ids or parse
 * codes, and reconciling the local table with the server's expense list. Database writes take the
 * static expensesLock, then announce the change with an app broadcast and a widget refresh. The
 * widget refresh usually runs after the lock is released. Status changes go through
 * saveExpenseAndRefresh and then ask the sync framework for a sync.
 */
package com.sytanix.dataservices.sql;

import android.content.Context;
import android.content.Intent;

import com.sytanix.db.BaseFilter;
import com.sytanix.db.NotNullFilter;
import com.sytanix.db.SytaNixDatabase;
import com.sytanix.db.ParseCodeFilter;
import com.sytanix.json.ExpensesResponse;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.model.ExpensesHelper;
import com.sytanix.service.events.ReceiptSuccessfullyAnalyzedEvent;
import com.sytanix.sync.SyncFrameworkHelper;
import com.sytanix.util.EventBusHelper;
import com.sytanix.util.WidgetRefreshUtil;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class ExpensesDataService {

    /**
     * Public and static, so every instance, and any outside code that locks on it, shares one
     * lock. mergeExpense takes it a second time, re-entrantly, when it calls
     * setParsingStatusForIds.
     */
    public static final Object expensesLock = new Object();

    @Inject
    public SytaNixDatabase database;

    @Inject
    EventBusHelper eventBusWrapper;

    @Inject
    public ExpensesHelper expensesHelper;

    @Inject
    public Context context;

    @Inject
    WidgetRefreshUtil widgetService;

    @Inject
    SyncFrameworkHelper syncFrameworkHelper;

    public final int saveExpense(Expense expense) {
        synchronized (expensesLock) {
            return database.persistExpense(expense);
        }
    }

    public final void notifyExpenseDataChanged() {
        // The intent carries only the action string, with no extras.
        Intent intent = new Intent("expense_data_changed_intent_filter");
        context.sendBroadcast(intent);
    }

    public final List<Expense> queryExpenses(List<BaseFilter> filters) {
        return database.findExpensesByFilters(filters);
    }

    public final List<Expense> queryExpensesByParseCodes(boolean exclude, Collection<ExpenseParseCode> codes) {
        List<BaseFilter> filters = new ArrayList<BaseFilter>();
        filters.add(new ParseCodeFilter(exclude, codes));
        return database.findExpensesByFilters(filters);
    }

    public final List<Expense> getExportedExpenses() {
        synchronized (expensesLock) {
            // Lists.asList builds one list of EXPORTED followed by the not-visible codes, which is
            // given to the filter with exclude set to true.
            List<Expense> exportedExpenses =
                    queryExpensesByParseCodes(true, Lists.asList(ExpenseParseCode.EXPORTED,
                            ExpenseParseCode.getNotVisibleForTheUIParseCodes()));
            // A null query result becomes an immutable empty list, so callers can iterate it
            // without a check but cannot add to it.
            return exportedExpenses == null ? Collections.<Expense>emptyList() : exportedExpenses;
        }

    }

    public final int mergeExpense(Expense expenseToBeMerged, Expense mergedExpense) {
        int updated = 0;
        synchronized (expensesLock) {
            // Same id: the server copy simply overwrites the stored row.
            if (expenseToBeMerged.getId() == mergedExpense.getId()) {
                updated = database.persistExpense(mergedExpense);
            } else {
                // A local delete request takes precedence over the server's status.
                if (expenseToBeMerged.isQueuedForDelete()) {
                    mergedExpense.setParsingStatusCode(ExpenseParseCode.QUEUED_FOR_DELETE);
                }

                // The old row's id becomes the new copy's local id, so saveOnlineExpenses can
                // still find the row by that id through localByLocalId.
                mergedExpense.setLocalId(expenseToBeMerged.getId());

                if (expenseToBeMerged.getImageOrientation() != null)
                    mergedExpense.setImageOrientation(expenseToBeMerged.getImageOrientation());

                updated = database.replaceExpense(expenseToBeMerged, mergedExpense);
            }
            // When nothing was written, the old row is marked QUEUED_FOR_DELETE; this call also
            // refreshes and requests a sync.
            if (updated == 0) {
                setParsingStatusForIds(Collections.singletonList(expenseToBeMerged.getId()), ExpenseParseCode.QUEUED_FOR_DELETE);
            }
            notifyExpenseDataChanged();
        }
        WidgetRefreshUtil.notifyWidgetDataChanged(context);
        return updated;
    }

    public final int deleteExpense(Expense expense) {
        int deleted;
        synchronized (expensesLock) {
            deleted = database.deleteExpense(expense);
            notifyExpenseDataChanged();
        }
        WidgetRefreshUtil.notifyWidgetDataChanged(context);
        return deleted;
    }

    public final int deleteExpenses(Collection<Expense> expenses) {
        int deleted;
        synchronized (expensesLock) {
            deleted = database.deleteExpenses(expenses);
            notifyExpenseDataChanged();
        }
        WidgetRefreshUtil.notifyWidgetDataChanged(context);
        return deleted;
    }

    public final int saveExpenseAndRefresh(Expense expense) {
        // Unlike the other writers, this sends the broadcast after the lock is released, and
        // refreshes the widget first.
        int result = saveExpense(expense);

        WidgetRefreshUtil.notifyWidgetDataChanged(context);
        notifyExpenseDataChanged();

        return result;
    }

    public final int updateExpenseValue(Expense value, int backendId) {
        int result;
        synchronized (expensesLock) {
            result = database.updateExpenseId(value, backendId);
            notifyExpenseDataChanged();
        }
        WidgetRefreshUtil.notifyWidgetDataChanged(context);
        return result;
    }

    public final Map<Long, Expense> indexExpensesById(Collection<Expense> expenses) {
        // Guava's uniqueIndex throws IllegalArgumentException when two expenses share an id, so
        // the ids must be distinct; the result is copied into a mutable HashMap.
        return new HashMap<Long, Expense>(Maps.uniqueIndex(expenses.iterator(), new Function<Expense, Long>() {
            @Nullable
            @Override
            public Long apply(@Nullable Expense input) {
                return input == null ? 0 : input.getId();
            }

            @Override
            public boolean equals(@Nullable Object object) {
                return false;
            }
        }));
    }

    /**
     * Stores the server lists (active and history) under expensesLock. A local row that has a
     * queued operation of its own (with the server's errors, or queued for resend) keeps its
     * state; any other row takes the server version, keeping
     * its local id and image orientation. Online rows the server no longer lists are deleted,
     * except those queued for resend or delete; offline receipts are kept.
     */
    public final void saveOnlineExpenses(ExpensesResponse response) {
        List<Expense> serverExpenses = response.getExpenseMasters();
        synchronized (expensesLock) {
            List<Long> serverIds = expensesHelper.getExpenseIds(serverExpenses);
            List<Expense> matches = serverIds.isEmpty()
                    ? new ArrayList<Expense>() : database.findExpensesByLocalOrBackendIds(serverIds);
            Map<Long, Expense> localById = indexExpensesById(matches);
            // localById keys rows by their current id; this map keys them by the id they had
            // before a merge replaced them, so a server id that matches either one is found.
            Map<Long, Expense> localByLocalId = new HashMap<Long, Expense>();
            for (Expense local : matches) {
                if (local.getLocalId() != null) {
                    localByLocalId.put(local.getLocalId(), local);
                }
            }

            for (Expense serverExpense : serverExpenses) {
                Expense local = localById.get(serverExpense.getId());
                if (local == null) {
                    local = localByLocalId.get(serverExpense.getId());
                }
                // With no local match, the server expense is persisted as it arrived.
                if (local != null) {
                    // A resend dropped the local copy's errors (persistExpense), so the server's
                    // unchanged error must not undo it.
                    if (local.isMyStateOverrides(serverExpense) || local.isQueuedForResend()) {
                        continue;
                    }
                    // The server copy takes the local id, and any non-null local image
                    // orientation, before the comparison, so the comparison sees the local values
                    // for these fields.
                    serverExpense.setLocalId(local.getLocalId());
                    if (local.getImageOrientation() != null) {
                        serverExpense.setImageOrientation(local.getImageOrientation());
                    }
                    // Unchanged rows are neither rewritten nor checked for the analyzed event.
                    if (serverExpense.isDeeplyEqual(local)) {
                        continue;
                    }
                }
                database.persistExpense(serverExpense);
                // local is null for an expense with no local match and is passed to the helper as
                // is.
                if (expensesHelper.isExpenseSuccessfullyAnalyzed(local, serverExpense)) {
                    EventBusHelper.post(new ReceiptSuccessfullyAnalyzedEvent());
                }
            }

            // backendId is the primary key, so this filter matches every stored expense.
            List<Expense> localExpenses = queryExpenses(Collections.<BaseFilter>singletonList(
                    new NotNullFilter(Collections.singletonList("backendId"), Expense.class.getName())));
            // Copied into a HashSet so each contains check in the predicate below is constant
            // time.
            final Collection<Long> listedIds = new HashSet<Long>(serverIds);
            Predicate<Expense> notListed = new Predicate<Expense>() {
                @Override
                public boolean apply(@Nullable Expense expense) {
                    return expense != null && !listedIds.contains(expense.getId());
                }
            };
            Predicate<Expense> queuedForResend = new Predicate<Expense>() {
                @Override
                public boolean apply(@Nullable Expense expense) {
                    return expense != null && expense.isQueuedForResend();
                }
            };
            Predicate<Expense> queuedForDelete = new Predicate<Expense>() {
                @Override
                public boolean apply(@Nullable Expense expense) {
                    return expense != null && expense.isQueuedForDelete();
                }
            };
            // Deletion candidates are the online expenses, as the helper selects them, whose id
            // the server did not list, minus those queued for resend or delete. Example: the
            // server lists 1 and 2, and the local online rows are 1, 3 and 4, with 4 queued for
            // delete; only 3 is deleted. The result is copied because Collections2.filter returns
            // a live view.
            List<Expense> removed = new ArrayList<Expense>(Collections2.filter(
                    expensesHelper.getOnlineExpenses(localExpenses),
                    Predicates.and(notListed, Predicates.not(Predicates.or(queuedForResend, queuedForDelete)))));
            if (!removed.isEmpty()) {
                database.deleteExpenses(removed);
            }

            notifyExpenseDataChanged();
        }
        WidgetRefreshUtil.notifyWidgetDataChanged(context);
    }

    /**
     * The argument is matched against backend ids; the method returns the first match, or null
     * when none is found.
     */
    public final Expense getExpenseById(long localId) {
        Collection<Long> ids = Collections.singletonList(localId);
        List<Expense> expenses = queryExpensesByIds(ids);
        return Iterables.getFirst(expenses, null);
    }

    private List<Expense> queryExpensesByIds(Iterable<Long> ids) {
        return database.findExpensesByBackendIds(ids);
    }

    public final long countExpenses(boolean countVisibleExpenses) {
        synchronized (expensesLock) {
            // true counts visible expenses; false counts exported ones.
            return countVisibleExpenses ? database.countVisible() : database.countExported();
        }
    }

    /**
     * Returns true for an empty list; a null list throws NullPointerException.
     */
    public static boolean allProcessed(List<Expense> expenses) {
        for (Expense ex : expenses) {
            if (!ex.isProcessed())
                return false;
        }
        return true;
    }

    public final boolean allProcessedOrInError(List<Expense> expenses) {
        for (Expense ex : expenses) {
            // An expense passes when it is processed or its status is an error; an empty list
            // gives true.
            if (!ex.isProcessed() && !expensesHelper.isExpenseStatusInError(ex))
                return false;
        }
        return true;
    }

    public final void setParsingStatusForIds(Collection<Long> expenseIds, ExpenseParseCode code) {
        // Each expense is saved on its own, with a broadcast and a widget refresh for each one. A
        // single sync is then requested, even when no id matched.
        for (Expense existingExpense : queryExpensesByIds(expenseIds)) {
            existingExpense.setParsingStatusCode(code);
            saveExpenseAndRefresh(existingExpense);
        }
        syncFrameworkHelper.requestSync();
    }


    /**
     * Returns a boxed Boolean; false for an empty list.
     */
    public static Boolean hasExportableExpense(final List<Expense> expenses) {
        for (Expense ex : expenses) {
            if (ex.isExportable()) {
                return true;
            }
        }
        return false;
    }

    public final void setParsingStatus(Expense expense, ExpenseParseCode code) {
        // Resets the background error code to -1 and its message to null before setting the new
        // status, so the saved row carries no earlier error.
        expense.setBackgroundOperationErrorResponseCode(-1);
        expense.setBackgroundOperationErrorResponseMessage(null);

        expense.setParsingStatusCode(code);
        saveExpenseAndRefresh(expense);
        syncFrameworkHelper.requestSync();
    }

}

/*
 * Checks the local state the sync jobs read, using services from the app's injector so the test
 * shares the app's database and preferences. Expenses saved with different parse codes must come
 * back from the state queries and counts in the expected groups. Each pending flag must read true
 * once after it is marked, then false, and must not change the other flags.
 */
package com.sytanix.dataservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.inject.Injector;
import com.sytanix.AppHost;
import com.sytanix.dataservices.prefs.AccountPendingDataService;
import com.sytanix.dataservices.prefs.FetchExpensesPendingDataService;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.db.BaseFilter;
import com.sytanix.db.NotNullFilter;
import com.sytanix.db.SytaNixDatabase;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import roboguice.RoboGuice;

/** The local state the jobs rest on: the expense queries by state, and the pending flags. */
@RunWith(RobolectricTestRunner.class)
public class LocalStateTest {
    private Injector injector;

    @Before
    public void setUp() {
        injector = RoboGuice.getInjector(AppHost.app());
    }

    /**
     * Id counter for saved(). JUnit makes a new test instance for each test, so ids start at 1 in
     * every test and never repeat within one.
     */
    private long ids;

    /**
     * Saves a new expense with the next id and the given parse code and returns it, so a caller
     * can change it and save it again.
     */
    private Expense saved(ExpenseParseCode code) {
        Expense expense = new Expense();
        expense.setId(++ids);
        expense.setParsingStatusCode(code);
        injector.getInstance(ExpensesDataService.class).saveExpense(expense);
        return expense;
    }

    private static List<ExpenseParseCode> codes(List<Expense> expenses) {
        List<ExpenseParseCode> codes = new ArrayList<>();
        for (Expense expense : expenses) {
            codes.add(expense.getParsingStatusCode());
        }
        return codes;
    }

    @Test
    public void expensesAreQueriedByTheirState() {
        saved(ExpenseParseCode.PARSED);
        saved(ExpenseParseCode.QUEUED_FOR_UPLOAD);
        saved(ExpenseParseCode.EXPORTED);
        Expense merged = saved(ExpenseParseCode.QUEUED_FOR_DELETE);
        // Saved a second time with a local id of 100, which makes it the one expense the test
        // expects the not-null filter below to return.
        merged.setLocalId(100L);
        ExpensesDataService expenses = injector.getInstance(ExpensesDataService.class);
        expenses.saveExpense(merged);
        SytaNixDatabase database = injector.getInstance(SytaNixDatabase.class);

        // Of the four codes saved, the test expects only PARSED and QUEUED_FOR_UPLOAD from
        // getExportedExpenses. Checking the size of 2 with containsAll leaves their order open.
        List<ExpenseParseCode> current = codes(expenses.getExportedExpenses());
        assertEquals(2, current.size());
        assertTrue(current.containsAll(Arrays.asList(ExpenseParseCode.PARSED, ExpenseParseCode.QUEUED_FOR_UPLOAD)));
        assertEquals(Arrays.asList(ExpenseParseCode.QUEUED_FOR_UPLOAD),
                codes(expenses.queryExpensesByParseCodes(false, Arrays.asList(ExpenseParseCode.QUEUED_FOR_UPLOAD))));
        assertEquals(Arrays.asList(ExpenseParseCode.QUEUED_FOR_DELETE), codes(expenses.queryExpenses(Collections.<BaseFilter>singletonList(
                new NotNullFilter(Arrays.asList(Expense.DB_FIELD_NAME_BACKEND_ID, Expense.DB_FIELD_NAME_LOCAL_ID), Expense.class.getName())))));
        // Both counts run over the same four rows: one counts as exported and two as visible.
        assertEquals(1, database.countExported());
        assertEquals(2, database.countVisible());
    }

    @Test
    public void pendingFlagsAreReadOnceAndKeptApart() {
        AccountPendingDataService account = injector.getInstance(AccountPendingDataService.class);
        // Marking send pending must leave the retrieve flag false. The send flag reads true once
        // and then false, because reading it clears it.
        account.markAccountSendPending();
        assertFalse(account.isAccountRetrievePending());
        assertTrue(account.isAccountSendPending());
        assertFalse(account.isAccountSendPending());

        FetchExpensesPendingDataService fetch = injector.getInstance(FetchExpensesPendingDataService.class);
        // In a fresh app the fetch flag starts false and follows the same read-once rule.
        assertFalse(fetch.isFetchExpensesPending());
        fetch.markFetchExpensesPending();
        assertTrue(fetch.isFetchExpensesPending());
        assertFalse(fetch.isFetchExpensesPending());
    }
}

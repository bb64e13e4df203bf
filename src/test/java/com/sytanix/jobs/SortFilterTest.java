/*
 * Tests that the history applies the sort and filter chosen in SortFilterActivity once the user
 * comes back to it. history signs in and puts three receipts on the server: two exported, dated
 * today and 2023-01-10, and one manual, dated yesterday. It then opens the history. sortFilter
 * opens the options screen for result, taps the given rows, backs out and hands the result code to
 * the list. The expense-type row goes through pickType, which answers the type picker with the
 * LUNCH type.
 */
package com.sytanix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.activity.SortFilterActivity;
import com.sytanix.util.ExpenseTypeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * J15: the history's sort and filter (SortFilterActivity) are stored and the history shows the
 * exported receipts in that order and selection when the user comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class SortFilterTest {
    /**
     * ISO yyyy-MM-dd strings as LocalDate.toString gives them, computed once when the class loads.
     */
    private static final String TODAY = java.time.LocalDate.now().toString();
    private static final String YESTERDAY = java.time.LocalDate.now().minusDays(1).toString();

    /** Signs in with three exported receipts on the server and opens the history. */
    private static Activity history() {
        Activity list = Receipts.signedInList(Backend.newUser());
        Receipts.export(Receipts.parsed("Alpha Diner", 12.5, TODAY, "LUNCH"));
        // The fixed 2023 date is the one expected under the older-than-a-month heading in the sort
        // test.
        Receipts.export(Receipts.parsed("Bravo Bistro", 40.0, "2023-01-10", "DINNR"));
        Receipts.manual("Charlie Cab", 30.0, YESTERDAY, "TAXIX");
        Receipts.refresh(list);
        shadowOf(list).clickMenuItem(R.id.receipt_list_menu_history);
        // Waits until Alpha Diner is shown, so the history is loaded before any choice is made.
        assertTrue(Receipts.shows(list, "Alpha Diner", true));
        return list;
    }

    /** Opens sort and filter from the history, makes the choices, goes back to the history. */
    private static void sortFilter(Activity list, int... choices) {
        shadowOf(list).clickMenuItem(R.id.history_list_options);
        // The options screen is started for result; its intent is taken here and started by hand
        // with AppHost.start.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(SortFilterActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity screen = AppHost.start(started.intent);
        for (int choice : choices) {
            // The expense-type row opens a picker that needs an answer, so it goes through
            // pickType; any other row is tapped directly.
            if (choice == R.id.filter_expense_type) {
                pickType(screen, "LUNCH");
            } else {
                screen.findViewById(choice).findViewById(R.id.clickable_content).performClick();
            }
        }
        screen.onBackPressed();
        // Only the result code goes back, with null data, so the list cannot get the choices from
        // the result's extras.
        shadowOf(list).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
        // Waits for the list to reload with the new choices before the caller reads it.
        Receipts.settle(list);
    }

    /** Taps "expense type", and the type picker answers with the type the user picked. */
    private static void pickType(Activity screen, String key) {
        screen.findViewById(R.id.filter_expense_type).findViewById(R.id.clickable_content).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // The type picker must be requested with code 7; the reply below is delivered to the
        // screen against that same intent.
        assertEquals(7, picker.requestCode);
        // The reply carries the ExpenseType found by key under the extra name the screen reads.
        Intent picked = new Intent().putExtra("com.sytanix.extra.activity.result",
                Receipts.app(ExpenseTypeHelper.class).findTypeByKey(key));
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, picked);
    }

    @Test
    public void sortingByTheReceiptDateOrdersAndGroupsTheHistoryByThatDate() {
        Activity list = history();
        List<String> texts = AppHost.texts(list);
        // by time of creation: newest first, all created today
        assertTrue(texts.indexOf("Charlie Cab") < texts.indexOf("Bravo Bistro"));
        assertTrue(texts.indexOf("Bravo Bistro") < texts.indexOf("Alpha Diner"));
        // Every receipt was created today, so the default order shows no older-than-a-month
        // heading.
        assertFalse(texts.contains(Receipts.upper(R.string.older_than_a_month)));

        sortFilter(list, R.id.sort_date_on_receipt);

        texts = AppHost.texts(list);
        // Headings are looked up upper-cased, as Receipts.upper gives them.
        int today = texts.indexOf(Receipts.upper(R.string.today));
        int yesterday = texts.indexOf(Receipts.upper(R.string.yesterday));
        int older = texts.indexOf(Receipts.upper(R.string.older_than_a_month));
        // Expected order: today's heading, Alpha Diner, yesterday's heading, Charlie Cab, the
        // older heading, Bravo Bistro.
        assertTrue(texts.toString(), today >= 0 && today < texts.indexOf("Alpha Diner"));
        assertTrue(texts.indexOf("Alpha Diner") < yesterday && yesterday < texts.indexOf("Charlie Cab"));
        assertTrue(texts.indexOf("Charlie Cab") < older && older < texts.indexOf("Bravo Bistro"));
    }

    @Test
    public void filtersByHowTheExpenseWasMadeAndByExpenseType() {
        Activity list = history();

        // Only Charlie Cab was entered by hand, so it alone remains.
        sortFilter(list, R.id.filter_expense_manually);
        List<String> texts = AppHost.texts(list);
        assertTrue(texts.contains("Charlie Cab"));
        assertFalse(texts.contains("Alpha Diner"));
        assertFalse(texts.contains("Bravo Bistro"));

        // Only Alpha Diner has the LUNCH type, and it now shows while Charlie Cab is hidden.
        sortFilter(list, R.id.filter_expense_type);
        texts = AppHost.texts(list);
        assertTrue(texts.contains("Alpha Diner"));
        assertFalse(texts.contains("Charlie Cab"));
        assertFalse(texts.contains("Bravo Bistro"));
    }
}

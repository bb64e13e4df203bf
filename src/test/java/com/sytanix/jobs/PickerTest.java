/*
 * Robolectric tests for the expense editor's type, location and currency pickers, driven through
 * the ExpenseScreens and AppHost helpers. Each test touches an editor field, takes the started
 * picker with forResult, then searches or taps a row. It hands the picker's result back with
 * returnResult and reads the editor field. Picker lists fill asynchronously, so awaitRows and
 * searchLocations poll them with AppHost.await before anything is asserted. The location tests
 * then leave the editor and call AppHost.sync, and check the chosen location's id on the stub
 * server and in the local expense.
 */
package com.sytanix.jobs;

import static com.sytanix.jobs.ExpenseScreens.forResult;
import static com.sytanix.jobs.ExpenseScreens.returnResult;
import static com.sytanix.jobs.ExpenseScreens.rows;
import static com.sytanix.jobs.ExpenseScreens.search;
import static com.sytanix.jobs.ExpenseScreens.select;
import static com.sytanix.jobs.ExpenseScreens.tapRow;
import static com.sytanix.jobs.ExpenseScreens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * J14: the search pickers (SearchActivity) for expense type, location and currency, opened from
 * the expense editor's fields and returning the choice to it; a picked location reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    /** Signs a new user in and opens the manual-expense editor from the list's create menu. */
    static Activity newExpenseEditor() {
        return ExpenseScreens.createFromList(ExpenseScreens.signIn(Backend.newUser()));
    }

    /**
     * Returns the text the editor currently shows in the TextView with this id; an empty string
     * means a picker cleared the field.
     */
    static String field(Activity editor, int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    /** Waits until the list shows the rows (in this order, nothing else), as the filter publishes them. */
    static void awaitRows(final AbsListView list, final String... expected) {
        // AppHost.await's result is ignored here, so on timeout the assertEquals below still
        // fails, and it reports both the expected and the shown rows.
        AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list).equals(Arrays.asList(expected));
            }
        }, 10000);
        // Called with no rows, Arrays.asList() is empty, so awaitRows(types) waits for an empty
        // list.
        assertEquals(Arrays.asList(expected), rows(list));
    }

    /** Searches the location picker and waits until its list shows the row. */
    static AbsListView searchLocations(Activity picker, String query, final String row) {
        // The location picker's list has the platform id android.R.id.list, unlike the type
        // picker's R.id.list.
        final AbsListView locations = picker.findViewById(android.R.id.list);
        search(picker, query);
        // Waits only until the given row is present, not for an exact list, because the search may
        // return other matches too; callers assert on the rest themselves.
        AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(locations).contains(row);
            }
        }, 10000);
        return locations;
    }

    @Test
    public void typePickerListsTheAccountsTypeGroupsAndReturnsTheChosenType() {
        Activity editor = newExpenseEditor();
        touch(editor.findViewById(R.id.expense_category));
        // forResult returns the activity the touch started for a result, which here is the type
        // picker.
        Activity picker = forResult(editor);
        assertEquals("Expense type", ((android.support.v7.app.AppCompatActivity) picker).getSupportActionBar().getTitle());
        AbsListView types = picker.findViewById(R.id.list);
        // the account's groups from the server, each expanded with its types
        awaitRows(types, "Travel", "Airfare", "Hotel", "Car Rental", "Taxi", "Parking",
                "Meals", "Breakfast", "Lunch", "Dinner", "Office", "Office Supplies", "Telephone");

        tapRow(types, "Dinner");
        // Hands the picker's result to the editor, which fills the category field with the tapped
        // type.
        returnResult(editor, picker, 7);
        assertEquals("Dinner", field(editor, R.id.expense_category));
    }

    @Test
    public void typeSearchKeepsMatchingTypesUnderTheirGroupAndWholeMatchingGroups() {
        Activity editor = newExpenseEditor();
        touch(editor.findViewById(R.id.expense_category));
        Activity picker = forResult(editor);
        AbsListView types = picker.findViewById(R.id.list);
        TextView none = picker.findViewById(R.id.negative_state);

        // Upper-case "NER" still matches "Dinner", so the search ignores case. Meals stays only as
        // the header of its one matching type.
        search(picker, "NER");
        awaitRows(types, "Meals", "Dinner");
        search(picker, "el");
        // "el" matches the group name "Travel", so all five of its types stay. In Office only
        // "Telephone" contains "el", and no Meals entry does, so that group goes.
        awaitRows(types, "Travel", "Airfare", "Hotel", "Car Rental", "Taxi", "Parking", "Office", "Telephone");

        search(picker, "zebra");
        // With nothing matching, the list must be empty and the negative-state text must show.
        awaitRows(types);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals("No matches found", none.getText().toString());
    }

    @Test
    public void locationPickerSearchesTheServerAndThePickedLocationReachesIt() {
        String user = Backend.newUser();
        long id = ExpenseScreens.receiptOnServer(user, "Cafe", 12.5, "USD", "2024-03-01", "LUNCH");
        FragmentActivity list = (FragmentActivity) ExpenseScreens.signIn(user);
        // The sync brings the server receipt down, so openRow can find it in the local list.
        AppHost.sync();
        Activity editor = ExpenseScreens.openRow(list, id);
        touch(editor.findViewById(R.id.location));
        Activity picker = forResult(editor);
        // "fran" matches both "San Francisco, California" and "Paris, Ile-de-France", but not
        // "Tokyo, Tokyo", as the asserts below check.
        AbsListView locations = searchLocations(picker, "fran", "San Francisco, California");
        assertTrue(rows(locations).toString(), rows(locations).contains("San Francisco, California"));
        assertTrue(rows(locations).toString(), rows(locations).contains("Paris, Ile-de-France"));
        assertFalse(rows(locations).contains("Tokyo, Tokyo"));

        tapRow(locations, "Paris, Ile-de-France");
        returnResult(editor, picker, 8);
        assertEquals("Paris, Ile-de-France", field(editor, R.id.location));

        // leaving the editor saves the edit; the sync sends it with the location's server id
        editor.onBackPressed();
        AppHost.sync();
        assertEquals(5, Backend.server().expense(id).item.path("locationObject").path("id").asInt());
        assertEquals(5, ExpenseScreens.local(id).getDetail().getLocationObject().getId());
        // Reopening the row reads the saved expense back, so the name must survive the sync as
        // well.
        assertEquals("Paris, Ile-de-France", field(ExpenseScreens.openRow(list, id), R.id.location));
    }

    @Test
    public void aPickedPlaceWithoutSubdivisionKeepsTheSyncsGoing() {
        String user = Backend.newUser();
        // The older receipt stays untouched until it is changed on the server further down.
        long older = ExpenseScreens.receiptOnServer(user, "Cafe", 12.5, "USD", "2024-03-01", "LUNCH");
        final long id = ExpenseScreens.receiptOnServer(user, "Bar", 7.0, "USD", "2024-03-01", "LUNCH");
        FragmentActivity list = (FragmentActivity) ExpenseScreens.signIn(user);
        AppHost.sync();
        Activity editor = ExpenseScreens.openRow(list, id);
        // a turned image keeps its orientation locally, so the download compares the whole expense
        Activity image = ReceiptImageTest.openImage(editor);
        select(image, R.id.receipt_detail_rotate);
        AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the rotation has been stored locally, meaning the orientation is no
                // longer 1.
                return ExpenseScreens.local(id).getImageOrientation() != 1;
            }
        }, 10000);
        image.onBackPressed();
        // Returning from the image screen puts the new orientation into the editor before the
        // location is picked.
        returnResult(editor, image, 5);
        touch(editor.findViewById(R.id.location));
        Activity picker = forResult(editor);
        // The row is the bare place name "Singapore", with no subdivision after a comma.
        tapRow(searchLocations(picker, "singapore", "Singapore"), "Singapore");
        returnResult(editor, picker, 8);
        editor.onBackPressed();
        AppHost.sync();

        // the next download finds that expense unchanged and goes on to the older one, changed since
        Backend.server().analyse(older, "Deli", 8.4, "USD", "2024-03-02", "LUNCH", true);
        Receipts.refresh(list);
        // The picked place's id is still stored locally after the refresh, and the older expense
        // got the server's new vendor, so the download carried on past the first one.
        assertEquals(9, ExpenseScreens.local(id).getDetail().getLocationObject().getId());
        assertEquals("Deli", ExpenseScreens.local(older).getDetail().getVendor());
    }

    @Test
    public void currencyPickerReturnsTheChosenCurrencyAndTheSelectedOneClearsIt() {
        Activity editor = newExpenseEditor();
        touch(editor.findViewById(R.id.expense_currency));
        Activity picker = forResult(editor);
        AbsListView currencies = picker.findViewById(R.id.currency_list);
        List<String> shown = rows(currencies);
        assertTrue(shown.toString(), shown.contains("EUR (Euro)"));

        // searched by code or name, anywhere in "CODE (Name)"
        search(picker, "franc");
        // "franc" matches the name part of exactly one currency; "RESULTS" is a header row before
        // the matches.
        awaitRows(currencies, "RESULTS", "CHF (Swiss Franc)");
        tapRow(currencies, "CHF (Swiss Franc)");
        returnResult(editor, picker, 9);
        assertEquals("CHF", field(editor, R.id.expense_currency));

        // the selected currency comes first; choosing it again clears the field
        touch(editor.findViewById(R.id.expense_currency));
        picker = forResult(editor);
        currencies = picker.findViewById(R.id.currency_list);
        // Index 1 is checked, so the currency already selected sits right after the list's first
        // row.
        assertEquals("CHF (Swiss Franc)", rows(currencies).get(1));
        tapRow(currencies, "CHF (Swiss Franc)");
        returnResult(editor, picker, 9);
        // Tapping the selected currency again returns an empty value, and the field is cleared.
        assertEquals("", field(editor, R.id.expense_currency));
    }
}

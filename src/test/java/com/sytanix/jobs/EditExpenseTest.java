/*
 * Drives the expense editor as a user would, through the list rows, menu items, dialogs and child
 * screens that ExpenseScreens reaches. It then checks what the sync sends to the backend. Server
 * receipts are created before sign-in and reach the list through the first sync. Editing,
 * creating, exporting and deleting each queue a local state change, and a later AppHost.sync()
 * carries that change to the server. Other tests cover the date picker across a rotation, the
 * amount field's input filtering, the unsaved-changes prompt, the analytics label and the resolve
 * layout for a failed receipt.
 */
package com.sytanix.jobs;

import static com.sytanix.jobs.ExpenseScreens.answer;
import static com.sytanix.jobs.ExpenseScreens.dialog;
import static com.sytanix.jobs.ExpenseScreens.forResult;
import static com.sytanix.jobs.ExpenseScreens.local;
import static com.sytanix.jobs.ExpenseScreens.returnResult;
import static com.sytanix.jobs.ExpenseScreens.select;
import static com.sytanix.jobs.ExpenseScreens.tapRow;
import static com.sytanix.jobs.ExpenseScreens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.metrics.TrackerProvider;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.stubserver.StubStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;

/**
 * J11: the expense editor (EditReceiptDetailActivity) opened from a list row or the list's create
 * menu; saving, creating, exporting and deleting reach the stand-in server through the sync.
 */
@RunWith(RobolectricTestRunner.class)
public class EditExpenseTest {

    /** The signed-in user's list after the first sync, showing the receipts the server holds. */
    private static FragmentActivity listWith(String user) {
        // The first sync pulls the server's receipts, so their rows exist before a test opens one.
        FragmentActivity list = (FragmentActivity) ExpenseScreens.signIn(user);
        AppHost.sync();
        return list;
    }

    private static void type(EditText field, String text) {
        // Focuses the field first, as a typing user would, then idles so the editor has handled
        // the change before the test's next action.
        field.requestFocus();
        field.setText(text);
        AppHost.idle();
    }

    private static CharSequence title(Activity activity) {
        // The editor's title is on the support action bar, so the activity must be an
        // AppCompatActivity.
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle();
    }

    @Test
    public void editOfAmountDateAndTypeReachesTheServer() {
        String user = Backend.newUser();
        // Puts a receipt on the server with vendor, amount, currency, date and type code. The
        // returned id finds it both on the server and through local().
        long id = ExpenseScreens.receiptOnServer(user, "Cafe", 12.5, "USD", "2024-03-01", "LUNCH");
        FragmentActivity list = listWith(user);
        FragmentActivity editor = (FragmentActivity) ExpenseScreens.openRow(list, id);
        assertEquals("Edit expense", title(editor));
        assertEquals("Cafe", ((TextView) editor.findViewById(R.id.vendor_name)).getText().toString());
        // The amount 12.5 is shown with two decimals.
        assertEquals("12.50", ((TextView) editor.findViewById(R.id.expense_amount)).getText().toString());

        type((EditText) editor.findViewById(R.id.expense_amount), "20.75");
        type((EditText) editor.findViewById(R.id.vendor_name), "Cafe Nero");
        type((EditText) editor.findViewById(R.id.receipt_note), "team lunch");

        touch(editor.findViewById(R.id.date_edit_view));
        DatePickerDialog picker = (DatePickerDialog) dialog(editor, "com.sytanix.fragment.editreceiptdetailfragment");
        assertEquals(2024, picker.getDatePicker().getYear());
        // DatePicker months count from 0, so 2 is March, matching 2024-03-01. updateDate(2024, 1,
        // 14) below means February 14, which the server receives as 2024-02-14.
        assertEquals(2, picker.getDatePicker().getMonth());
        picker.updateDate(2024, 1, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        touch(editor.findViewById(R.id.expense_category));
        // Touching the type field opens a child screen for a result. Tapping the Dinner row and
        // handing back its result sets the type, which the server later holds as DINNR.
        Activity types = forResult(editor);
        tapRow((android.widget.AbsListView) types.findViewById(R.id.list), "Dinner");
        returnResult(editor, types, 7);

        // Back with changes saves them: the editor closes and the expense stays QUEUED_FOR_MODIFY
        // until the sync.
        editor.onBackPressed();
        AppHost.idle();
        assertTrue(editor.isFinishing());
        assertEquals(ExpenseParseCode.QUEUED_FOR_MODIFY, local(id).getParsingStatusCode());

        AppHost.sync();
        ObjectNode item = Backend.server().expense(id).item;
        assertEquals(20.75, item.path("amount").asDouble(), 0.001);
        assertEquals("2024-02-14", item.path("date").asText());
        assertEquals("DINNR", item.path("expenseTypeCode").asText());
        assertEquals("Cafe Nero", item.path("vendor").asText());
        assertEquals("team lunch", Backend.server().expense(id).note);
        // Once the sync has sent the change, the local state is no longer read-only, so the
        // expense can be edited again.
        assertFalse(local(id).getParsingStatusCode().isReadOnly());
    }

    @Test
    public void aDatePickedAfterThePhoneTurnsReachesTheField() {
        String user = Backend.newUser();
        long id = ExpenseScreens.receiptOnServer(user, "Cafe", 12.5, "USD", "2024-03-01", "LUNCH");
        FragmentActivity editor = (FragmentActivity) ExpenseScreens.openRow(listWith(user), id);
        touch(editor.findViewById(R.id.date_edit_view));
        assertNotNull(dialog(editor, "com.sytanix.fragment.editreceiptdetailfragment"));

        // the phone turns with the picker open: the screen and its picker are recreated
        editor = (FragmentActivity) AppHost.turn(editor);
        // The picker is looked up again by tag on the recreated screen, because the old reference
        // belongs to the destroyed one.
        DatePickerDialog picker = (DatePickerDialog) dialog(editor, "com.sytanix.fragment.editreceiptdetailfragment");
        picker.updateDate(2024, 1, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        // Reopening the picker shows the chosen date, which proves the recreated picker's answer
        // reached the field. Month 1 is February.
        touch(editor.findViewById(R.id.date_edit_view));
        picker = (DatePickerDialog) dialog(editor, "com.sytanix.fragment.editreceiptdetailfragment");
        assertEquals(1, picker.getDatePicker().getMonth());
        assertEquals(14, picker.getDatePicker().getDayOfMonth());
    }

    @Test
    public void manualCreateMakesAnExpenseWithNoImageThatTheNextSyncCreates() {
        String user = Backend.newUser();
        Activity list = ExpenseScreens.signIn(user);
        AppHost.sync();
        // Creating from the list's menu gives a blank editor titled New expense, with the receipt
        // image hidden.
        FragmentActivity editor = (FragmentActivity) ExpenseScreens.createFromList(list);
        assertEquals("New expense", title(editor));
        assertEquals(View.GONE, editor.findViewById(R.id.receipt_img).getVisibility());

        type((EditText) editor.findViewById(R.id.vendor_name), "Deli");
        type((EditText) editor.findViewById(R.id.expense_amount), "8.40");
        // Export on a new manual expense asks for confirmation. The positive answer saves it as
        // QUEUED_FOR_CREATION and closes the editor.
        select(editor, R.id.receipt_detail_export);
        answer(editor, "TAG_EXPORT_MANUAL", DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());

        ExpensesDataService expenses = RoboGuice.getInjector(AppHost.app()).getInstance(ExpensesDataService.class);
        List<Expense> queued = expenses.queryExpensesByParseCodes(false, Collections.singleton(ExpenseParseCode.QUEUED_FOR_CREATION));
        assertEquals(1, queued.size());
        assertEquals(0, queued.get(0).getTotalImageCount());

        AppHost.sync();
        List<StubStore.Expense> onServer = Backend.server().expenses(user);
        assertEquals(1, onServer.size());
        // The server records the expense without an image under engine code U, with the typed
        // vendor and amount. After the sync nothing is left queued for creation.
        assertEquals("U", onServer.get(0).engine);
        assertNull(onServer.get(0).image);
        assertEquals("Deli", onServer.get(0).item.path("vendor").asText());
        assertEquals(8.4, onServer.get(0).item.path("amount").asDouble(), 0.001);
        assertTrue(expenses.queryExpensesByParseCodes(false, Collections.singleton(ExpenseParseCode.QUEUED_FOR_CREATION)).isEmpty());
    }

    @Test
    public void exportAndDeleteFromTheMenuQueueTheirChange() {
        String user = Backend.newUser();
        final long exported = ExpenseScreens.receiptOnServer(user, "Taxi Co", 30.0, "USD", "2024-03-02", "TAXIX");
        long deleted = ExpenseScreens.receiptOnServer(user, "Kiosk", 3.0, "USD", "2024-03-03", "LUNCH");
        FragmentActivity list = listWith(user);

        FragmentActivity editor = (FragmentActivity) ExpenseScreens.openRow(list, exported);
        select(editor, R.id.receipt_detail_export);
        answer(editor, "TAG_EXPORT_MANUAL", DialogInterface.BUTTON_POSITIVE);
        // The test waits up to 10000 ms for an exporting state, then expects exactly
        // QUEUED_FOR_EXPORT.
        AppHost.await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return local(exported).getParsingStatusCode().isExporting();
            }
        }, 10000);
        assertEquals(ExpenseParseCode.QUEUED_FOR_EXPORT, local(exported).getParsingStatusCode());
        editor.onBackPressed();

        editor = (FragmentActivity) ExpenseScreens.openRow(list, deleted);
        // Delete asks under TAG_DELETE. Confirming closes the editor and queues the deletion.
        select(editor, R.id.receipt_detail_delete);
        answer(editor, "TAG_DELETE", DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());

        AppHost.sync();
        // One sync carries both changes: the exported receipt gets a sentToCteAt value, and the
        // deleted one is gone from the server.
        assertNotNull(Backend.server().expense(exported).sentToCteAt);
        assertNull(Backend.server().expense(deleted));
    }

    @Test
    public void exportAfterEditsTracksEachChangedFieldApart() {
        String user = Backend.newUser();
        long id = ExpenseScreens.receiptOnServer(user, "Cafe", 12.5, "USD", "2024-03-01", "LUNCH");
        FragmentActivity editor = (FragmentActivity) ExpenseScreens.openRow(listWith(user), id);
        type((EditText) editor.findViewById(R.id.vendor_name), "Cafe Nero");
        type((EditText) editor.findViewById(R.id.expense_amount), "20.75");
        select(editor, R.id.receipt_detail_export);
        answer(editor, "TAG_EXPORT_MANUAL", DialogInterface.BUTTON_POSITIVE);

        String label = null;
        // Scans every tracker hit and keeps the &el label of the last hit whose &ea value is
        // EDITEXPENSE.SAVE,CLICK.
        for (Map<String, String> hit : RoboGuice.getInjector(AppHost.app()).getInstance(TrackerProvider.class).getTracker().getHits()) {
            if ("EDITEXPENSE.SAVE,CLICK".equals(hit.get("&ea"))) {
                label = hit.get("&el");
            }
        }
        // The label lists each changed field as Name:value, joined by semicolons. Comparing the
        // parts as sets ignores their order.
        assertEquals(new HashSet<>(Arrays.asList("Vendor:Cafe Nero", "Amount:20.75")), new HashSet<>(Arrays.asList(label.split(";"))));
    }

    @Test
    public void amountFieldRefusesASecondSeparatorAndAMisplacedMinus() {
        Activity editor = ExpenseScreens.createFromList(ExpenseScreens.signIn(Backend.newUser()));
        EditText amount = editor.findViewById(R.id.expense_amount);
        amount.setText("");
        // Taking the keys in order: the leading minus, 1, 2, the first point and 5 are kept. The
        // second point and the later minus are refused, and the final 0 is kept, giving -12.50.
        for (String key : new String[] {"-", "1", "2", ".", "5", ".", "-", "0"}) {
            amount.append(key);
        }
        assertEquals("-12.50", amount.getText().toString());

        amount.setText("");
        // After 7, the minus is refused because it would not lead. The first point is kept and the
        // second refused, and of a9b only the 9 stays, giving 7.9.
        amount.append("7");
        amount.append(new SpannableString("-"));     // as a keyboard's composing text arrives
        amount.append(new SpannableString("."));
        amount.append(new SpannableString("."));
        amount.append("a9b");                       // pasted: only digits and separators stay
        assertEquals("7.9", amount.getText().toString());
    }

    @Test
    public void backWithUnsavedChangesAsksFirst() {
        Activity list = ExpenseScreens.signIn(Backend.newUser());
        FragmentActivity editor = (FragmentActivity) ExpenseScreens.createFromList(list);
        // A new expense with nothing typed has no changes, so back closes it without asking.
        editor.onBackPressed();
        AppHost.idle();
        assertTrue("an untouched new expense closes at once", editor.isFinishing());

        editor = (FragmentActivity) ExpenseScreens.createFromList(list);
        type((EditText) editor.findViewById(R.id.vendor_name), "Bakery");
        editor.onBackPressed();
        AppHost.idle();
        AlertDialog ask = dialog(editor, "TAG_UNSAVED_CHANGES");
        assertNotNull(ask);
        assertFalse(editor.isFinishing());
        // The negative answer keeps the editor open with the typed vendor intact. The positive
        // answer below discards the changes and closes it.
        answer(editor, "TAG_UNSAVED_CHANGES", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());
        assertEquals("Bakery", ((TextView) editor.findViewById(R.id.vendor_name)).getText().toString());

        editor.onBackPressed();
        AppHost.idle();
        answer(editor, "TAG_UNSAVED_CHANGES", DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void receiptInErrorOpensAsResolve() {
        String user = Backend.newUser();
        long id = Backend.receipt(user);
        // The server marks the receipt failed as UNREADABLE, so after the sync the editor opens it
        // in resolve mode. The resolve options and retake show, and the field layout is hidden.
        Backend.server().fail(id, StubStore.UNREADABLE, null, null);
        FragmentActivity list = listWith(user);
        Activity editor = ExpenseScreens.openRow(list, id);
        assertEquals("Resolve expense", title(editor));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.receipt_resolve_options).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.edit_receipt_fields_layout).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.receipt_resolve_options_retake).getVisibility());
    }
}

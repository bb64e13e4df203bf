/*
 * Tests the note screen opened from a receipt row in the list, using a receipt that was analysed
 * on the server and synced down before sign-in. Saving is offered only while the typed note
 * differs from the stored one. A saved note reaches both the server and the local database. An
 * unsaved edit survives recreation of the screen, and input is cut to 500 characters, with a
 * counter showing the count.
 */
package com.sytanix.jobs;

import static com.sytanix.jobs.ExpenseScreens.local;
import static com.sytanix.jobs.ExpenseScreens.menu;
import static com.sytanix.jobs.ExpenseScreens.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.activity.AddNoteActivity;
import com.sytanix.model.ExpenseParseCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * J13: the note screen (AddNoteActivity), opened by the note control on a receipt's row in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteTest {

    /** Taps the note control on the row of the receipt from the vendor; returns the note screen once the note loaded. */
    static Activity noteOf(Activity list, String vendor) {
        // The row must be shown before its note control can be found and tapped.
        assertTrue(Receipts.shows(list, vendor, true));
        Receipts.row(Receipts.fragment(list, Receipts.LIST), vendor).findViewById(R.id.receipt_add_note).performClick();
        AppHost.idle();
        final Activity note = AppHost.follow(list);
        assertEquals(AddNoteActivity.class, note.getClass());
        return note;
    }

    /**
     * Goes through menu(), which invalidates and rebuilds the options menu, so the enabled state
     * reflects the latest input.
     */
    static boolean saveEnabled(Activity note) {
        return menu(note).findItem(R.id.action_save).isEnabled();
    }

    @Test
    public void noteSavedFromTheListReachesTheServer() {
        String user = Backend.newUser();
        long id = ExpenseScreens.receiptOnServer(user, "Cafe", 12.5, "USD", "2024-03-01", "LUNCH");
        Activity list = ExpenseScreens.signIn(user);
        AppHost.sync();
        Activity note = noteOf(list, "Cafe");
        // A freshly opened note equals the stored one, so there is nothing to save yet.
        assertFalse(saveEnabled(note));

        ((EditText) note.findViewById(R.id.note_input)).setText("Client lunch with Ann");
        AppHost.idle();
        assertTrue(saveEnabled(note));
        select(note, R.id.action_save);
        assertTrue(note.isFinishing());

        AppHost.sync();
        // After the sync, the server and the local database hold the same saved text.
        assertEquals("Client lunch with Ann", Backend.server().expense(id).note);
        assertEquals("Client lunch with Ann", local(id).getNote());

        // an unsaved edit outlives the phone turning, which recreates the screen and loads the
        // stored note again
        note = noteOf(list, "Cafe");
        ((EditText) note.findViewById(R.id.note_input)).setText("Client lunch with Ann and Bo");
        AppHost.idle();
        // Turning recreates the activity; the returned instance is the one to inspect, and the old
        // reference is stale.
        final Activity turned = AppHost.turn(note);
        // Waits until save is enabled on the new screen, that is, until the stored note has loaded
        // and the unsaved edit is back on top of it; the assertions below check the outcome.
        AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saveEnabled(turned);
            }
        }, 5000);
        assertEquals("Client lunch with Ann and Bo", ((EditText) turned.findViewById(R.id.note_input)).getText().toString());
        assertTrue(saveEnabled(turned));
    }

    @Test
    public void noteKeepsAtMost500CharactersAndSavesOnlyAChange() {
        String user = Backend.newUser();
        ExpenseScreens.receiptOnServer(user, "Cafe", 12.5, "USD", "2024-03-01", "LUNCH");
        Activity list = ExpenseScreens.signIn(user);
        AppHost.sync();
        Activity note = noteOf(list, "Cafe");
        EditText input = note.findViewById(R.id.note_input);

        StringBuilder longNote = new StringBuilder();
        // 60 times 10 digits gives 600 characters, 100 over the limit.
        for (int i = 0; i < 60; i++) {
            longNote.append("0123456789");
        }
        input.setText(longNote);
        AppHost.idle();
        // The field keeps the first 500 characters, and the counter shows them against the
        // maximum.
        assertEquals(500, input.getText().length());
        assertEquals("500/500", ((TextView) note.findViewById(R.id.note_count)).getText().toString());
        assertTrue(saveEnabled(note));

        // Clearing the field makes it equal the stored note, which is empty.
        input.setText("");
        AppHost.idle();
        assertFalse("back to the stored (empty) note: nothing to save", saveEnabled(note));
    }
}

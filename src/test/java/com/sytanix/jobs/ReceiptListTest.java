/*
 * Drives the receipt list the way a user does and checks both the server's store and the screen.
 * Each test signs a new user in with Receipts.signedInList, which grants the storage permission
 * and runs the first sync. It then places receipts on the server through Backend and pulls to
 * refresh, taps rows, menu items and dialog buttons. Confirmations are found by their fragment tag
 * and answered with the positive button, followed by AppHost.sync so the change reaches the server
 * before the asserts. Screen checks go through Receipts.shows, which polls the texts for up to ten
 * seconds because the list reloads only after the sync completes.
 */
package com.sytanix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.activity.CameraActivity;
import com.sytanix.activity.EditReceiptDetailActivity;
import com.sytanix.activity.GalleryActivity;
import com.sytanix.stubserver.StubStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * J4: the receipt list (ReceiptListActivity with ReceiptPresentFragment and
 * ReceiptHistoryFragment) as the user works it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptListTest {

    @Test
    public void pullToRefreshShowsTheReceiptsUnderTheirDateWithTheirStates() {
        // The account must exist first: Receipts.upload reads the name of the first account in
        // AccountManager.
        Activity list = Receipts.signedInList(Backend.newUser());
        // Three receipts follow: one analysed as parsed, one left as uploaded, and one marked
        // failed with the given code and no error id or message.
        Receipts.parsed("Cafe Luna", 12.5, "2024-03-01", "LUNCH");
        Receipts.upload();
        Backend.server().fail(Receipts.upload(), 8, null, null);

        // Sets the spinner on, calls the layout's refresh listener and then runs the sync it
        // requests.
        Receipts.refresh(list);

        assertTrue(Receipts.shows(list, "Cafe Luna", true));
        // the sync's completion event stopped the spinner
        assertFalse(Receipts.refreshing(list));
        List<String> texts = AppHost.texts(list);
        // count compares whole texts, so exactly one upper-cased today label must appear; a second
        // date header with that text fails the test.
        assertEquals(1, count(texts, Receipts.upper(R.string.today)));
        // The amount 12.5 is expected formatted with two decimals, as "12.50", next to the
        // currency code.
        assertTrue(texts.contains("12.50"));
        assertTrue(texts.contains("USD"));
        // The receipt that was uploaded but never analysed shows the analysing text.
        assertTrue(texts.contains(Receipts.text(R.string.analyzing_receipt_dots)));
        // analysing has no status message, so its row keeps the message line hidden
        assertEquals(View.GONE, Receipts.row(Receipts.fragment(list, Receipts.LIST), Receipts.text(R.string.analyzing_receipt_dots))
                .findViewById(R.id.unparsed_message).getVisibility());
        // The failed receipt's row text and the banner for unprocessed receipts must both be
        // present.
        assertTrue(texts.contains(Receipts.text(R.string.sytanix_expense_detail_not_receipt)));
        assertTrue(texts.contains(Receipts.text(R.string.sytanix_review_on_not_all_receipts_processed_banner)));
    }

    @Test
    public void swipingARowToDeleteRemovesTheReceiptFromTheServer() {
        String user = Backend.newUser();
        Activity list = Receipts.signedInList(user);
        long id = Receipts.parsed("Cafe Luna", 12.5, "2024-03-01", "LUNCH");
        Receipts.refresh(list);
        assertTrue(Receipts.shows(list, "Cafe Luna", true));

        Fragment fragment = Receipts.fragment(list, Receipts.LIST);
        // Clicks the row's delete action directly, then answers the confirmation tagged
        // TAG_DELETE.
        Receipts.row(fragment, "Cafe Luna").findViewById(R.id.actionDelete).performClick();
        Receipts.confirm(fragment, "TAG_DELETE");
        // Without this sync the deletion stays local and the server still holds the expense.
        AppHost.sync();

        // StubStore.expense returns null once the id is gone from the server.
        assertNull(Backend.server().expense(id));
        assertTrue(Receipts.shows(list, "Cafe Luna", false));
    }

    @Test
    public void longPressingSelectsSeveralReceiptsToDeleteTogether() {
        String user = Backend.newUser();
        Activity list = Receipts.signedInList(user);
        long first = Receipts.parsed("Cafe Luna", 12.5, "2024-03-01", "LUNCH");
        long second = Receipts.parsed("Book Nook", 30.0, "2024-03-02", null);
        Receipts.refresh(list);
        assertTrue(Receipts.shows(list, "Book Nook", true));

        Fragment fragment = Receipts.fragment(list, Receipts.LIST);
        // Each long press adds one row to the selection, so after two the screen shows the count
        // "2".
        longPress(fragment, "Cafe Luna");
        longPress(fragment, "Book Nook");
        assertTrue(Receipts.shows(list, "2", true));
        // The delete button is found as a visible view whose whole text equals the button label.
        Receipts.viewShowing(list, Receipts.text(R.string.sytanix_delete_receipt_button)).performClick();
        Receipts.confirm(fragment, "TAG_DELETE");
        AppHost.sync();

        assertNull(Backend.server().expense(first));
        assertNull(Backend.server().expense(second));
        assertTrue(Receipts.shows(list, "Cafe Luna", false));
    }

    /**
     * Calls the ListView's long-click listener with the row's adapter position and item id, as the
     * framework would on a real long press. It then idles so the selection UI updates before the
     * next check. Receipts.row throws AssertionError when no visible row shows the text.
     */
    private static void longPress(Fragment fragment, String text) {
        android.widget.ListView listView = (android.widget.ListView) fragment.getView().findViewById(android.R.id.list);
        android.view.View row = Receipts.row(fragment, text);
        int position = listView.getPositionForView(row);
        listView.getOnItemLongClickListener().onItemLongClick(listView, row, position, listView.getItemIdAtPosition(position));
        AppHost.idle();
    }

    @Test
    public void exportAllMovesEveryParsedReceiptToTheHistory() {
        String user = Backend.newUser();
        Activity list = Receipts.signedInList(user);
        long first = Receipts.parsed("Cafe Luna", 12.5, "2024-03-01", "LUNCH");
        long second = Receipts.parsed("Book Nook", 30.0, "2024-03-02", null);
        Receipts.refresh(list);
        assertTrue(Receipts.shows(list, "Book Nook", true));

        // The export-all item asks for a confirmation tagged TAG_EXPORT before anything is sent.
        shadowOf(list).clickMenuItem(R.id.receipt_list_menu_export_all);
        Receipts.confirm(Receipts.fragment(list, Receipts.LIST), "TAG_EXPORT");
        AppHost.sync();

        // Both expenses carry an export time on the server after the sync.
        assertNotNull(Backend.server().expense(first).sentToCteAt);
        assertNotNull(Backend.server().expense(second).sentToCteAt);
        assertTrue(Receipts.shows(list, "Cafe Luna", false));
        // The history menu item switches the screen to the history fragment, where the exported
        // receipts appear.
        shadowOf(list).clickMenuItem(R.id.receipt_list_menu_history);
        assertTrue(Receipts.shows(list, "Cafe Luna", true));
        assertTrue(AppHost.texts(list).contains("Book Nook"));
    }

    @Test
    public void aReceiptInErrorOffersResendWhichUploadsItAgain() {
        String user = Backend.newUser();
        Activity list = Receipts.signedInList(user);
        // Writes a 64 by 48 JPEG into the app's files directory and hands it to ImagesStorage; the
        // sync below uploads it.
        Receipts.takePicture("blurred.jpg");
        AppHost.sync();
        // The user's only server expense is the uploaded picture.
        long failed = Backend.server().expenses(user).get(0).id;
        Backend.server().fail(failed, 3, 999, "Recognition service unavailable");
        Receipts.refresh(list);
        String title = Receipts.text(R.string.sytanix_unexpected_error);
        assertTrue(Receipts.shows(list, title, true));

        Fragment fragment = Receipts.fragment(list, Receipts.LIST);
        // The error row's retake action opens a dialog fragment tagged TAG_PROCESSING_ERROR, whose
        // resend button is clicked next.
        Receipts.row(fragment, title).findViewById(R.id.actionRetake).performClick();
        AppHost.idle();
        Dialog options = ((DialogFragment) fragment.getFragmentManager().findFragmentByTag("TAG_PROCESSING_ERROR")).getDialog();
        options.findViewById(R.id.dialog_processing_error_resend).performClick();
        AppHost.sync();

        List<StubStore.Expense> onServer = Backend.server().expenses(user);
        // Resending replaces the failed expense: there is still one, it has a new id, and it holds
        // more than 100 bytes of image.
        assertEquals(1, onServer.size());
        assertTrue(onServer.get(0).id != failed);
        assertTrue(onServer.get(0).image.length > 100);
        // settle always waits its full 1.5 seconds before reading the texts, so the list has
        // reloaded after the resend.
        assertFalse(Receipts.settle(list).contains(title));
    }

    @Test
    public void anEmptyListPromptsToCreateAndTheMenuOpensTheCameraTheGalleryOrManualEntry() {
        Activity list = Receipts.signedInList(Backend.newUser());
        assertTrue(Receipts.settle(list).contains(Receipts.text(R.string.label_no_receipts)));
        // Drains the queue of started activities so that each call inside the loop below returns
        // only the screen its button opened.
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            // the screens opened on the way to the list
        }
        Fragment fragment = Receipts.fragment(list, Receipts.LIST);
        // Buttons and expected activities are paired by index.
        int[] buttons = {R.id.action_create_capture, R.id.action_create_gallery, R.id.action_create_manual};
        Class<?>[] opened = {CameraActivity.class, GalleryActivity.class, EditReceiptDetailActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            fragment.getView().findViewById(buttons[i]).performClick();
            Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
            assertEquals(opened[i].getName(), next.getComponent().getClassName());
        }
    }

    /**
     * Counts exact matches only; an empty list gives 0.
     */
    private static int count(List<String> texts, String text) {
        int n = 0;
        for (String t : texts) {
            n += t.equals(text) ? 1 : 0;
        }
        return n;
    }
}

/*
 * Tests a full sync run through AppHost.sync against the server that Backend.server() returns. A
 * sync downloads receipts into the local store, keeps receipts queued only on the phone, runs the
 * queued modify, export and delete operations, and uploads a taken picture. The tests also cover
 * the maintenance banner and the expired-session dialog. Each test signs in a new user and sets up
 * server and local state through Receipts helpers before syncing, then compares Receipts.local
 * with the server's records.
 */
package com.sytanix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;

import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.activity.ReceiptListActivity;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.stubserver.StubStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * J25: a sync the app requests runs through the sync framework (SyncService's binder) against
 * the stand-in server: download, merge with local queues, the queues in their order, upload.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void syncDownloadsReceiptsAndUploadsAQueuedImage() {
        String user = Backend.newUser();
        Receipts.signedInList(user);
        // A receipt already parsed on the server, then one uploaded but not yet analysed, then a
        // picture known only to the phone.
        long parsed = Receipts.parsed("Cafe Luna", 12.5, "2024-03-01", "LUNCH");
        long analysing = Receipts.upload();
        Receipts.takePicture("shot.jpg");

        // The tests that check it expect AppHost.sync to return 1.
        assertEquals(1, AppHost.sync());

        Expense downloaded = Receipts.local(parsed);
        assertEquals(ExpenseParseCode.PARSED, downloaded.getParsingStatusCode());
        assertEquals("Cafe Luna", downloaded.getDetail().getVendor());
        // The receipt still under analysis arrives as UNPARSED.
        assertEquals(ExpenseParseCode.UNPARSED, Receipts.local(analysing).getParsingStatusCode());
        List<StubStore.Expense> onServer = Backend.server().expenses(user);
        // The two receipts made earlier plus the uploaded picture; the test takes index 0 to be
        // the upload.
        assertEquals(3, onServer.size());
        StubStore.Expense uploaded = onServer.get(0);
        // More than 100 bytes means real image data reached the server.
        assertTrue(uploaded.image.length > 100);
        // The upload carries blur information with an is_blurry key.
        assertTrue(uploaded.blurInfo.has("is_blurry"));
        // the local receipt now carries the server's id, uploaded and waiting for analysis
        assertEquals(ExpenseParseCode.UPLOADED, Receipts.local(uploaded.id).getParsingStatusCode());
        // One local row for each of the three receipts on the server.
        assertEquals(3, Receipts.local().size());
    }

    @Test
    public void downloadKeepsLocallyQueuedReceiptsAndDropsThoseTheServerNoLongerLists() {
        String user = Backend.newUser();
        Activity list = Receipts.signedInList(user);
        long toDelete = Receipts.parsed("Alpha", 1.0, "2024-03-01", null);
        long goneOnServer = Receipts.parsed("Bravo", 2.0, "2024-03-01", null);
        // Refreshing downloads both receipts, so both are local before the queues change.
        Receipts.refresh(list);
        assertNotNull(Receipts.local(goneOnServer));

        // toDelete is queued for delete while the server still lists it, and goneOnServer is
        // removed on the server only.
        Receipts.queue(toDelete, ExpenseParseCode.QUEUED_FOR_DELETE);
        Receipts.deleteOnServer(goneOnServer);
        Receipts.takePicture("queued.jpg");
        AppHost.sync();

        // the local delete outlived the download (which still listed it) and reached the server
        assertNull(Backend.server().expense(toDelete));
        // Both rows are gone from the phone: one by its own delete, one because the download no
        // longer lists it.
        assertNull(Receipts.local(toDelete));
        assertNull(Receipts.local(goneOnServer));
        // the receipt only this phone had was kept through the download, then uploaded
        List<Expense> left = Receipts.local();
        assertEquals(1, left.size());
        // The one row left carries the server's id, and its image has reached the server.
        assertTrue(Backend.server().expense(left.get(0).getId()).image.length > 100);
    }

    @Test
    public void modifyAndExportRunBeforeExportInTheSameSync() {
        String user = Backend.newUser();
        Activity list = Receipts.signedInList(user);
        long id = Receipts.parsed("Cafe Luna", 12.5, "2024-03-01", "LUNCH");
        Receipts.refresh(list);

        Expense expense = Receipts.local(id);
        expense.setNote("client lunch");
        // The note is changed on the local object, which is then saved with the combined
        // modify-and-export status.
        Receipts.app(ExpensesDataService.class).setParsingStatus(expense, ExpenseParseCode.QUEUED_FOR_MODIFY_AND_EXPORT);
        assertEquals(1, AppHost.sync());

        // The server has the new note, so the modify reached it.
        assertEquals("client lunch", Backend.server().expense(id).note);
        // sentToCteAt being set shows the export ran too.
        assertNotNull(Backend.server().expense(id).sentToCteAt);
        assertEquals(ExpenseParseCode.EXPORTED, Receipts.local(id).getParsingStatusCode());
    }

    @Test
    public void deleteDropsTheLocalRowWhenTheServerLacksItOrHasExportedIt() {
        String user = Backend.newUser();
        Activity list = Receipts.signedInList(user);
        long missing = Receipts.parsed("Alpha", 1.0, "2024-03-01", null);
        long exported = Receipts.parsed("Bravo", 2.0, "2024-03-01", null);
        Receipts.refresh(list);

        // meanwhile deleted elsewhere (the delete answers 404) and exported elsewhere (400,
        // "Expense already exported"): both leave the phone, the exported one stays on the server
        Receipts.deleteOnServer(missing);
        Receipts.export(exported);
        Receipts.queue(missing, ExpenseParseCode.QUEUED_FOR_DELETE);
        Receipts.queue(exported, ExpenseParseCode.QUEUED_FOR_DELETE);
        AppHost.sync();

        assertNull(Receipts.local(missing));
        // gone, or back only as exported if a later sync round downloaded the history again
        Expense left = Receipts.local(exported);
        // Either outcome passes.
        assertTrue(left == null || left.getParsingStatusCode() == ExpenseParseCode.EXPORTED);
        // The exported receipt stays on the server with its export time.
        assertNotNull(Backend.server().expense(exported).sentToCteAt);
    }

    @Test
    public void serverMaintenanceShowsTheBannerUntilASyncSucceeds() {
        String user = Backend.newUser();
        Activity list = Receipts.signedInList(user);
        Receipts.parsed("Cafe Luna", 12.5, "2024-03-01", null);
        String banner = Receipts.text(R.string.sytanix_server_maintenance_msg);
        Backend.server().setMaintenance(true);
        try {
            // The refresh runs while the server is in maintenance; finally turns maintenance off
            // even if it throws.
            Receipts.refresh(list);
        } finally {
            Backend.server().setMaintenance(false);
        }
        // A new list screen shows the banner and not the receipt, which was never downloaded.
        list = AppHost.start(ReceiptListActivity.newIntent(AppHost.app()));
        assertTrue(Receipts.shows(list, banner, true));
        assertFalse(Receipts.settle(list).contains("Cafe Luna"));

        // With maintenance off the refresh succeeds, so the next list shows the receipt and no
        // banner.
        Receipts.refresh(list);
        list = AppHost.start(ReceiptListActivity.newIntent(AppHost.app()));
        assertTrue(Receipts.shows(list, "Cafe Luna", true));
        assertFalse(AppHost.texts(list).contains(banner));
    }

    @Test
    public void anInvalidTokenAsksTheUserToSignInAgain() {
        String user = Backend.newUser();
        Activity list = Receipts.signedInList(user);
        // Makes the stored token one the server refuses, so the next refresh fails authentication.
        Receipts.invalidateToken();

        Receipts.refresh(list);
        AppHost.idle();

        // The dialog shown after the refusal must carry the session-expired message.
        assertEquals(Receipts.text(R.string.sytanix_session_expired_msg), Receipts.latestDialogMessage());
        // its only button signs the user out and leaves the list for sign-in
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Signed out means no account of any type remains.
                return AccountManager.get(AppHost.app()).getAccounts().length == 0;
            }
        }, 10000));
        // The list closes once the user is signed out.
        assertTrue(list.isFinishing());
    }
}

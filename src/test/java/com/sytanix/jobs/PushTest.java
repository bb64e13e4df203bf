/*
 * Robolectric tests for push handling. They broadcast GCM RECEIVE intents built by push() and
 * inspect the notification posted under id 2, with its actions, content intent and delete intent.
 * They also check the GcmUnprocessedQueue and NotificationMappingDataService instances taken from
 * the app's RoboGuice injector, and the stub server. A message's kind comes from its "action" or
 * "alert" extra with a one-letter code, and "loc-key" selects its text. Most tests sign in, sync
 * and leave the list before broadcasting. The list-message test keeps the list open and expects no
 * notification. The boot test cancels notifications and broadcasts BOOT_COMPLETED to replay the
 * stored ones.
 */
package com.sytanix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.activity.CameraActivity;
import com.sytanix.activity.ReceiptListActivity;
import com.sytanix.activity.SplashActivity;
import com.sytanix.dataservices.json.NotificationMappingDataService;
import com.sytanix.util.GcmUnprocessedQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import roboguice.RoboGuice;

/**
 * J21: push registration and push messages, delivered as GCM delivers them (the RECEIVE
 * broadcast to the app's GCM receiver), their notifications, actions, dismissal and boot replay.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void storageAllowed() {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void exportActionOfAnAnalysedReceiptNotificationExportsIt() throws Exception {
        String user = Backend.newUser();
        Activity list = AppHost.signIn(user, Backend.PASSWORD);
        long id = ExpenseScreens.receiptOnServer(user, "Cafe", 12.5, "USD", "2024-03-01", "LUNCH");
        AppHost.sync();
        AppHost.leave(list);

        // the action field decides: a history message gets no action buttons
        AppHost.broadcast(push("action", "H", "expense", String.valueOf(id), "loc-key", "PUSH_EXPORT_ANY", "timestamp", "1"));
        AppHost.sync();
        assertEquals(text(R.string.push_notification_export_any), textOf(shown()));
        // A null actions array means the notification has no buttons at all.
        assertNull(shown().actions);

        // The "L" message for the same expense, with PUSH_SUCCESS_ANY, posts the success text with
        // an Export button.
        AppHost.broadcast(push("action", "L", "expense", String.valueOf(id), "loc-key", "PUSH_SUCCESS_ANY", "timestamp", "2"));
        AppHost.sync();
        Notification shown = shown();
        assertEquals(text(R.string.push_notification_success_any), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(text(R.string.Export), shown.actions[0].title.toString());

        // Firing the action's PendingIntent, idling the main looper and starting the activity it
        // launched runs the export. The sync then makes it reach the server.
        shown.actions[0].actionIntent.send();
        AppHost.idle();
        AppHost.start(shadowOf(AppHost.app()).getNextStartedActivity());
        AppHost.sync();
        assertTrue(Backend.server().expense(id).isExported());
        // After the export the app has taken its notification down.
        assertNull(shadowOf(notifications()).getNotification(2));
    }

    @Test
    public void registrationSendsThePushTokenToTheServerOnSync() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // A package named like the Play Store is installed before sign-in, so the app treats push
        // as available and registers.
        shadowOf(AppHost.app().getPackageManager()).installPackage(store);
        String user = Backend.newUser();
        AppHost.signIn(user, Backend.PASSWORD);
        AppHost.sync();

        List<ObjectNode> tokens = Backend.server().pushTokens(user);
        assertEquals(1, tokens.size());
        String stored = AppHost.app().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).getString("gcm.regId", "");
        assertFalse(stored.isEmpty());
        // The server holds exactly one token, equal to the registration id kept in the
        // "com.google.android.gcm" preferences.
        assertEquals(stored, tokens.get(0).get("pushToken").asText());
    }

    @Test
    public void alertsShowTheNotificationOpeningTheirScreen() throws Exception {
        Activity list = AppHost.signIn(Backend.newUser(), Backend.PASSWORD);
        AppHost.sync();
        AppHost.leave(list);

        // a test message is shown only when the app logs at DEBUG level
        AppHost.broadcast(push("alert", "T", "loc-key", "PUSH_TEST", "timestamp", "1"));
        assertNull(shadowOf(notifications()).getNotification(2));

        // The loc-args JSON fills the amex string's three format arguments in the order amount,
        // currency, vendor.
        AppHost.broadcast(push("alert", "A", "loc-key", "PUSH_AMEX", "timestamp", "2",
                "loc-args", "{\"amount\":\"12.50\",\"currency\":\"USD\",\"vendor\":\"Cafe\"}"));
        assertEquals(AppHost.app().getString(R.string.push_notification_amex, "12.50", "USD", "Cafe"), textOf(shown()));
        Intent opens = opens(shown().contentIntent);
        assertEquals(CameraActivity.class.getName(), opens.getComponent().getClassName());
        // The camera opens with the amex flag set, read back with false as default so a missing
        // extra fails the assert.
        assertTrue(opens.getBooleanExtra("com.sytanix.extra.amex.camera", false));

        AppHost.broadcast(push("alert", "X", "loc-key", "PUSH_EXPORT_ANY", "timestamp", "3"));
        assertEquals(text(R.string.push_notification_export_any), textOf(shown()));
        assertEquals(ReceiptListActivity.class.getName(), opens(shown().contentIntent).getComponent().getClassName());
        assertNull(shown().actions);

        AppHost.broadcast(push("alert", "E", "loc-key", "PUSH_ERROR", "timestamp", "4"));
        assertEquals(text(R.string.push_notification_error), textOf(shown()));
        assertEquals(SplashActivity.class.getName(), opens(shown().contentIntent).getComponent().getClassName());
        // Only the error alert is checked for high priority.
        assertEquals(Notification.PRIORITY_HIGH, shown().priority);
        // Three alerts were posted (A, X and E), and the mapping stores three entries; the unshown
        // test message "T" added none.
        assertEquals(3, mapping().getItems().size());
    }

    @Test
    public void afterBootTheStoredNotificationsShowAgainUntilDismissed() throws Exception {
        String user = Backend.newUser();
        Activity list = AppHost.signIn(user, Backend.PASSWORD);
        long id = ExpenseScreens.receiptOnServer(user, "Cafe", 12.5, "USD", "2024-03-01", "LUNCH");
        AppHost.sync();
        AppHost.leave(list);
        AppHost.broadcast(push("action", "L", "expense", String.valueOf(id), "loc-key", "PUSH_SUCCESS_ANY", "timestamp", "1"));
        AppHost.broadcast(push("alert", "E", "loc-key", "PUSH_ERROR", "timestamp", "2"));
        AppHost.sync();

        // the phone restarts: the notifications are gone, the app gets BOOT_COMPLETED
        notifications().cancelAll();
        AppHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Right after boot, before any sync, the replayed error alert is what shows under id 2,
        // with no buttons.
        assertEquals(text(R.string.push_notification_error), textOf(shown()));
        assertNull(shown().actions);
        AppHost.sync();
        // Only after the sync does the stored "L" message show again with its Export button,
        // replacing the error under the same id.
        assertEquals(text(R.string.push_notification_success_any), textOf(shown()));
        assertEquals(text(R.string.Export), shown().actions[0].title.toString());
        assertEquals(2, mapping().getItems().size());

        // dismissed: nothing is stored, so the next boot shows nothing
        shown().deleteIntent.send();
        AppHost.idle();
        assertEquals(0, mapping().getItems().size());
        notifications().cancelAll();
        AppHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.sync();
        // The second boot finds nothing stored, so no notification is posted.
        assertNull(shadowOf(notifications()).getNotification(2));
    }

    @Test
    public void listMessageWaitsForTheSyncAndOnlyRefreshesTheListOnScreen() {
        // before sign-in there is no account: the message is dropped
        AppHost.broadcast(push("action", "L", "expense", "1", "timestamp", "1"));
        // The message is neither queued nor shown without a signed-in account.
        assertTrue(queue().isEmpty());

        String user = Backend.newUser();
        Activity list = AppHost.signIn(user, Backend.PASSWORD);
        AppHost.sync();
        long id = ExpenseScreens.receiptOnServer(user, "Harbour Cafe", 12.5, "USD", "2024-03-01", "LUNCH");
        AppHost.broadcast(push("action", "L", "expense", String.valueOf(id), "loc-key", "PUSH_SUCCESS_ANY", "timestamp", "2"));
        // Once signed in, the list message waits in the queue until a sync.
        assertFalse(queue().isEmpty());

        AppHost.sync();
        assertTrue(queue().isEmpty());
        assertNull(shadowOf(notifications()).getNotification(2));
        // The sync drains the queue, and with the list on screen no notification is posted; the
        // list just shows the new vendor.
        assertTrue(AppHost.texts(list).toString(), AppHost.texts(list).contains("Harbour Cafe"));
    }

    @Test
    public void unknownMessagesShowNothingAndStayNotQueued() {
        Activity list = AppHost.signIn(Backend.newUser(), Backend.PASSWORD);
        AppHost.sync();
        AppHost.leave(list);

        // Five messages the app must ignore: unknown codes "Z" and "Q", an action "C", one with
        // neither alert nor action, and a "deleted_messages" type carrying a known alert code.
        AppHost.broadcast(push("alert", "Z", "message", "unknown alert", "timestamp", "1"));
        AppHost.broadcast(push("action", "Q", "message", "unknown action", "timestamp", "2"));
        AppHost.broadcast(push("action", "C", "message", "camera action", "timestamp", "3"));
        AppHost.broadcast(push("message", "neither alert nor action", "timestamp", "4"));
        AppHost.broadcast(push("message_type", "deleted_messages", "alert", "E", "timestamp", "5"));
        AppHost.sync();

        assertNull(shadowOf(notifications()).getNotification(2));
        assertTrue(queue().isEmpty());
        assertEquals(0, mapping().getItems().size());
    }

    /** A GCM message as Play services delivers it to the app. */
    private static Intent push(String... extras) {
        // The category and package "com.sytanix" address the broadcast to the app's own receiver.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.sytanix")
                .setPackage("com.sytanix");
        // Extras come in key/value pairs; an odd number of arguments throws
        // ArrayIndexOutOfBoundsException at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The app's notification (it posts every one under id 2). */
    private static Notification shown() {
        // Tests that expect no notification call getNotification(2) directly; this helper fails
        // instead, with a readable message.
        Notification notification = shadowOf(notifications()).getNotification(2);
        if (notification == null) {
            throw new AssertionError("no notification shown");
        }
        return notification;
    }

    private static String textOf(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String text(int id) {
        return AppHost.app().getString(id);
    }

    /** The screen a tap on the notification opens (the last of its back stack). */
    private static Intent opens(PendingIntent pendingIntent) {
        Intent[] intents = shadowOf(pendingIntent).getSavedIntents();
        // The saved intents form the back stack; its last entry is the screen the user lands on.
        return intents[intents.length - 1];
    }

    private static GcmUnprocessedQueue queue() {
        return RoboGuice.getInjector(AppHost.app()).getInstance(GcmUnprocessedQueue.class);
    }

    private static NotificationMappingDataService mapping() {
        return RoboGuice.getInjector(AppHost.app()).getInstance(NotificationMappingDataService.class);
    }
}

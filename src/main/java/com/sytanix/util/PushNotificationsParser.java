/*
 * Turns queued push messages into recorded mapping entries and system notifications.
 * processUnprocessedQueue drains the GCM queue, maps each action code to an ActionType and, for
 * list or history actions, builds a ReceiptListActivity intent and hands it to recordAndNotify.
 * recordAndNotify and recordAlertNotification first add and save an entry in the notification
 * mapping store and then call showNotification. showNotification reads that store's size as the
 * badge count, so the entry must be saved before the notification is built. It then looks up the
 * expense to choose the action buttons and posts everything under one fixed notification id.
 */
package com.sytanix.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.sytanix.R;
import com.sytanix.activity.ReceiptListActivity;
import com.sytanix.dataservices.CurrentPageDataService;
import com.sytanix.dataservices.json.NotificationMappingDataService;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.metrics.Metrics;
import com.sytanix.model.Expense;
import com.sytanix.model.PushNotificationModel;
import com.sytanix.nativeui.ActivityIntents;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.nativeui.PlatformVersion;
import com.sytanix.notify.SytaNixNotification;
import com.sytanix.receivers.DeleteNotificationReceiver;
import com.sytanix.sync.ExpenseItemsListDownloader;
import com.sytanix.sync.SyncFrameworkHelper;

import javax.inject.Inject;

import roboguice.RoboGuice;
import roboguice.util.Ln;
import roboguice.util.Strings;

public class PushNotificationsParser {
    @Inject
    public CurrentPageDataService currentPageDataService;
    @Inject
    public SyncFrameworkHelper syncFrameworkHelper;
    @Inject
    public ExpenseExportEventHelper expenseExportEventHelper;
    @Inject
    public GcmUnprocessedQueue gcmUnprocessedQueue;
    @Inject
    public ExpensesDataService expensesDataService;
    @Inject
    public Metrics metrics;
    @Inject
    public Context context;

    @Inject
    NavigationService navigationService;
    @Inject
    NotificationMappingDataService notificationMappingDataService;
    @Inject
    ExpenseItemsListDownloader expenseItemsListDownloader;

    /**
     * Records the push in the mapping store, then starts a sync when online or only tracks a
     * metric when offline. It then tags the intent with the notification id and posts the
     * notification. The expense id is stored as text and is -1 when the model's id does not parse.
     */
    public final void recordAndNotify(PushNotificationModel model, final Intent intent, boolean networkAvailable) {
        String gcmExtraMessage = model.getGcmExtraMessage();
        String notificationId = model.getNotificationId();

        String actionStr = model.getActionString();
        String expenseIdStr = Strings.toString(parseExpenseId(model));

        // Adding before showNotification matters: the badge number there is the store's size, so
        // with two earlier entries this push shows 3.
        notificationMappingDataService.getItems().add(notificationId, actionStr, gcmExtraMessage, expenseIdStr);
        notificationMappingDataService.saveItems();

        if (networkAvailable) {
            syncFrameworkHelper.requestSync();
        } else {
            metrics.track(Metrics.Category.PUSH_NOTIFICATIONS_IGNORED_OFFLINE, Metrics.Event.UNKNOWN);
        }

        // putExtra returns the same Intent object, so the caller's intent carries the extra as
        // well.
        Intent notificationIntent = intent.putExtra("extra_notification_id", notificationId);
        showNotification(model, notificationIntent);
    }

    /**
     * Same record-then-post flow as recordAndNotify, but for alert pushes: the entry stores the
     * alert string with no expense id, and no sync is requested.
     */
    public final void recordAlertNotification(PushNotificationModel model, final Intent intent) {
        String gcmExtraMessage = model.getGcmExtraMessage();
        String notificationId = model.getNotificationId();

        String alertStr = model.getAlertString();

        notificationMappingDataService.getItems().add(notificationId, alertStr, gcmExtraMessage);
        notificationMappingDataService.saveItems();

        Intent notificationIntent = intent.putExtra("extra_notification_id", notificationId);
        showNotification(model, notificationIntent);
    }

    /**
     * Parses the model's expense id as a long and returns -1 when it does not parse. For example
     * "123" gives 123 and "abc" gives -1. The exception is logged, not rethrown.
     */
    public static long parseExpenseId(PushNotificationModel model) {
        long expenseId = -1;
        try {
            expenseId = Long.parseLong(model.getExpenseId());
        } catch (NumberFormatException ex) {
            Ln.e(ex);
        }
        return expenseId;
    }

    private void showNotification(PushNotificationModel model, Intent intent) {

        // The notification's own fields (its manager, context and expense service) are filled by
        // injectMembers, so that call must come before any of them is used below.
        SytaNixNotification notification = new SytaNixNotification();
        RoboGuice.injectMembers(context, notification);

        String message = model.getGcmExtraMessage();
        final AlertType alertType = AlertType.fromCode(model.getGcmExtraAlert());
        final ActionType actionType = ActionType.fromCode(model.getActionString());
        long expenseId = parseExpenseId(model);


        notification.text = message;
        // Exported alerts and history actions get no buttons, and only ERROR alerts raise
        // priority. Unknown codes come back from fromCode as UNKNOWN and take the default path:
        // buttons on, normal priority.
        boolean noneActionAlert = alertType == PushNotificationsParser.AlertType.EXPORTED || actionType == PushNotificationsParser.ActionType.HISTORY;
        notification.showActions = !noneActionAlert;
        notification.highPriority = alertType == PushNotificationsParser.AlertType.ERROR;
        notification.number = notificationMappingDataService.getItems().size();
        notification.expenseId = expenseId;
        // The stack puts ReceiptListActivity's parent chain under the target intent, so pressing
        // back from the opened screen goes through that chain rather than exiting the task.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(navigationService.context);

        stackBuilder.addParentStack(ReceiptListActivity.class);

        stackBuilder.addNextIntent(intent);
        // The request code is the intent's hash code, and FLAG_UPDATE_CURRENT refreshes the extras
        // of an existing matching PendingIntent instead of keeping stale ones.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                intent.hashCode(),
                PendingIntent.FLAG_UPDATE_CURRENT);


        notification.pendingIntent = resultPendingIntent;
        // Every notification is posted under this one id, so each new push replaces the previous
        // one instead of stacking; the badge number carries the count.
        notification.notificationId = 2;

        // Build and post the notification
        NotificationManager notificationManager = notification.notificationManager;
        int notificationId = notification.notificationId;
        notification.builder = new NotificationCompat.Builder(notification.context);
        Resources resources = notification.context.getResources();
        notification.title = resources.getString(R.string.app_name);
        if (Strings.notEmpty(notification.title)) {
            notification.builder.setContentTitle(notification.title);
        }
        notification.builder.setContentText(notification.text);
        if (Strings.notEmpty(notification.contentInfo)) {
            notification.builder.setContentInfo(notification.contentInfo);
        }
        notification.builder.setSmallIcon(R.drawable.sytanix_notification);
        notification.builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_launcher));
        if (notification.pendingIntent != null) {
            notification.builder.setContentIntent(notification.pendingIntent);
        }
        // -1 means no count.
        if (notification.number != -1) {
            notification.builder.setNumber(notification.number);
        }
        notification.builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        notification.builder.setPriority(notification.highPriority ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
        // The delete intent sends a broadcast to DeleteNotificationReceiver when the user
        // dismisses the notification.
        notification.builder.setDeleteIntent(PendingIntent.getBroadcast(notification.context, 1,
                new Intent(notification.context, DeleteNotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        notification.builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        notification.builder.setLights(0x00FF00, 100, 1900);
        // Buttons depend on the stored expense. An exportable one gets Export and any other gets
        // Resolve (a camera retake); a removable one also gets Delete. If no expense matches the
        // id, for example -1 from an unparseable id, no buttons are added.
        if (notification.showActions) {
            Expense expense = notification.expensesDataService.getExpenseById(notification.expenseId);
            Resources actionResources = notification.context.getResources();
            if (expense != null) {
                if (expense.isExportable()) {
                    Intent exportIntent = new Intent(notification.context, ReceiptListActivity.class);
                    exportIntent.putExtra("com.sytanix.extra.widget.action", "com.sytanix.extra.widget.export");
                    exportIntent.putExtra("com.sytanix.extra.expenseId", notification.expenseId);
                    exportIntent.putExtra("extra_notification_id", notification.notificationId);
                    exportIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Export uses request code 2 and Delete uses 1. Both target
                    // ReceiptListActivity, and PendingIntents that differ only in extras would
                    // collapse into one, so the distinct codes keep the two apart.
                    notification.builder.addAction(R.drawable.icn_export, actionResources.getString(R.string.Export),
                            PendingIntent.getActivity(notification.context, 2, exportIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                } else {
                    Intent retakeIntent = ActivityIntents.createCameraIntentForExpense(notification.context, expense.getId());
                    retakeIntent.putExtra("com.sytanix.extra.widget.retake", true);
                    retakeIntent.putExtra("extra_notification_id", notification.notificationId);
                    retakeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notification.builder.addAction(R.drawable.icn_inverse_retake, actionResources.getString(R.string.resolve),
                            PendingIntent.getActivity(notification.context, 1, retakeIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
                if (expense.isRemovable()) {
                    Intent deleteIntent = new Intent(notification.context, ReceiptListActivity.class);
                    deleteIntent.putExtra("com.sytanix.extra.widget.action", "com.sytanix.extra.widget.delete");
                    deleteIntent.putExtra("com.sytanix.extra.expenseId", notification.expenseId);
                    deleteIntent.putExtra("extra_notification_id", notification.notificationId);
                    deleteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notification.builder.addAction(R.drawable.icn_delete, actionResources.getString(R.string.sytanix_delete_receipt_button),
                            PendingIntent.getActivity(notification.context, 1, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                } else {
                    Ln.d("Hiding remove button, because receipt is in status " + expense.getParsingStatusCode());
                }
            }
        }
        // Auto-cancel removes the notification once it is tapped. getNotification() is used
        // instead of build() when PlatformVersion reports build as unsupported.
        notification.builder.setAutoCancel(true);
        notificationManager.notify(notificationId,
                PlatformVersion.supportsNotificationBuild() ? notification.builder.build() : notification.builder.getNotification());
    }

    /**
     * Loops until the queue is empty, so models queued while it runs are handled too. Null entries
     * are skipped, and models that are not actions are dequeued and dropped. Each action is
     * tracked as a metric before dispatch.
     */
    public final void processUnprocessedQueue() {
        while (!gcmUnprocessedQueue.isEmpty()) {
            PushNotificationModel model = gcmUnprocessedQueue.dequeue();
            if (model == null) {
                continue;
            }
            if (model.isAction()) {
                ActionType actionType = ActionType.fromCode(model.getActionString());
                metrics.trackWithStringValue(Metrics.Category.PUSH_NOTIFICATIONS_RECEIVED, Metrics.Event.UNKNOWN, Metrics.Label.PUSH_NOTIFICATIONS_RECEIVED_ACTION, actionType.toString());
                final Intent intent;
                switch (actionType) {
                    // While the receipt list is the current page, list and history pushes are
                    // neither recorded nor shown. Otherwise each opens ReceiptListActivity with
                    // EXTRA_HISTORY false or true. networkAvailable is passed as true, so a sync
                    // is requested.
                    case LIST:
                        // No notification while the receipt list page is showing
                        if (currentPageDataService.isCurrentPage(CurrentPageDataService.Page.RECEIPT_LIST)) {
                            break;
                        }
                        intent = new Intent(context, ReceiptListActivity.class).putExtra(ReceiptListActivity.EXTRA_HISTORY, false);
                        boolean listIsVisible = true;
                        recordAndNotify(model, intent, true);
                        break;
                    case HISTORY:
                        if (currentPageDataService.isCurrentPage(CurrentPageDataService.Page.RECEIPT_LIST)) {
                            break;
                        }
                        intent = new Intent(context, ReceiptListActivity.class).putExtra(ReceiptListActivity.EXTRA_HISTORY, true);
                        listIsVisible = false;
                        recordAndNotify(model, intent, true);
                        break;
                    // TEST, EXPENSE, CAMERA and UNKNOWN actions are only logged.
                    case UNKNOWN:
                    default:
                        Ln.e("*** GCM: Action type is not handled: " + ActionType.getCode(actionType) + " (" + model.getActionString() + ")");
                        break;
                }
            }
        }
    }

    public enum AlertType {
        TEST("T"),
        AMEX("A"),
        RECEIPT_OK("S"),
        ERROR("E"),
        EXPORTED("X"),
        UNKNOWN("?");

        private final String code;

        private AlertType(final String code) {
            this.code = code;
        }

        /**
         * Linear search over values(): any code not in the table, as well as "?", maps to UNKNOWN.
         * For example "E" gives ERROR and "Z" gives UNKNOWN.
         */
        public static AlertType fromCode(final String code) {
            for (final AlertType type : values()) {
                if (Strings.equals(type.code, code)) {
                    return type;
                }
            }
            return UNKNOWN;
        }


        public static String getCode(AlertType type) {
            return type.code;
        }
    }

    /**
     * Some letters ("T", "E") also appear in AlertType, but the enums are parsed separately, so
     * "E" is ERROR as an alert and EXPENSE as an action.
     */
    public enum ActionType {
        HISTORY("H"),
        LIST("L"),
        TEST("T"),
        EXPENSE("E"),
        CAMERA("C"),
        UNKNOWN("?");

        private final String code;

        private ActionType(final String code) {
            this.code = code;
        }

        /**
         * Same lookup as AlertType.fromCode: "H" gives HISTORY and an unmatched code gives
         * UNKNOWN.
         */
        public static ActionType fromCode(final String code) {
            for (final ActionType type : values()) {
                if (Strings.equals(type.code, code)) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        public static String getCode(ActionType type) {
            return type.code;
        }
    }
}

/*
 * Builds one RemoteViews for the large widget and applies it to every given widget ID. The layout
 * depends on two checks in order: whether an account exists, and then whether the storage
 * permission is granted. Signed in with permission, a remote-views service fills the expense list,
 * list taps go through a shared editor intent template, and export is live only when exportable
 * expenses exist. Without permission a message replaces the list. Signed out, every clickable area
 * opens the splash screen.
 */
package com.sytanix.widget;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.sytanix.R;
import com.sytanix.activity.EditReceiptDetailActivity;
import com.sytanix.activity.ReceiptListActivity;
import com.sytanix.activity.SplashActivity;
import com.sytanix.activity.WidgetExportAllActivity;
import com.sytanix.auth.User;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.nativeui.RemoteViewsProvider;
import com.sytanix.util.AverageTimeToStringFormatter;
import com.sytanix.util.DateFormatUtils;
import com.sytanix.util.DollarValueFormatter;
import com.sytanix.util.IPermissionManager;
import com.sytanix.view.binders.ExpenseStatusMapper;

import javax.inject.Inject;

import roboguice.util.Ln;
import roboguice.util.Strings;

public class HoneycombLargeWidgetUtil {

    @Inject
    public AppWidgetManager appWidgetManager;
    @Inject
    public Context context;
    @Inject ExpensesDataService expensesDataService;
    @Inject IPermissionManager permissionManager;
    @Inject RemoteViewsProvider remoteViewsProvider;
    @Inject ExpenseStatusMapper expenseStatusMapper;
    @Inject DollarValueFormatter dollarValueFormatter;
    @Inject DateFormatUtils dateFormatUtils;
    @Inject User user;
    @Inject AverageTimeToStringFormatter averageTimeProcessor;

    /**
     * A value that Strings.isEmpty treats as empty hides the view instead of showing a blank line;
     * otherwise the text is set and the view made visible.
     */
    protected static void setTextOrHide(RemoteViews views, int resId, String value) {
        if (!Strings.isEmpty(value)) {
            views.setTextViewText(resId, value);
            views.setViewVisibility(resId, View.VISIBLE);
        } else {
            views.setViewVisibility(resId, View.GONE);
        }
    }

    /**
     * Maps a boolean to VISIBLE or GONE, so hidden views take no layout space.
     */
    private static void setViewVisible(final RemoteViews remoteViews, final int id, boolean
            visible) {
        remoteViews.setViewVisibility(id,
                visible ? View.VISIBLE : View.GONE);
    }

    // TODO: optimize this way in that it doesn't update every widget if there is only one widget that needs to be redrawn?
    public final void updateWidget(final Context context, AppWidgetManager appWidgetManager,
                                   int[] appWidgetIds) {
        Ln.d("onUpdate : WIDGET");
        // With no IDs there is nothing to apply the views to, so the layout is not built at all.
        if( appWidgetIds.length == 0 ) {
            return; // no update needed
        }

        // This single RemoteViews instance is shared by all widget IDs in the final loop.
        final RemoteViews largeWidgetView = new RemoteViews(remoteViewsProvider.context.getPackageName(),
                R.layout.large_widget_layout);
        if (user.accountManagerHelper.hasAccount()) {
            // HoneycombPlusLargeWidgetProvider.onReceive matches this exact string to open the
            // camera, so changing one requires changing the other.
            final String action = "largeWidgetCameraAction";

            Intent headerAreaIntent = new Intent(context, ReceiptListActivity.class);
            // NEW_TASK is required when starting an activity from a non-activity context.
            // CLEAR_TOP brings an existing receipt list forward and drops the activities above it.
            headerAreaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingHeaderAreaIntent = PendingIntent.getActivity(context, 0, headerAreaIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            largeWidgetView.setOnClickPendingIntent(R.id.large_widget_header, pendingHeaderAreaIntent);

            Intent cameraIntent = new Intent(context, HoneycombPlusLargeWidgetProvider.class);
            cameraIntent.setAction(action);
            // The camera tap is a broadcast to the provider rather than an activity launch, so the
            // provider can check the account and remote config first.
            PendingIntent pendingCameraIntent = PendingIntent.getBroadcast(context, 0, cameraIntent, 0);
            largeWidgetView.setOnClickPendingIntent(R.id.large_widget_camera_button, pendingCameraIntent);

            // Only the PERMISSION_GRANT_YES result takes the list branch; any other return value
            // shows the permission message.
            if (permissionManager.askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == IPermissionManager.PERMISSION_GRANT_YES) {
                // Every branch sets each of these views explicitly, so the result never depends on
                // the layout's default visibility.
                setViewVisible(largeWidgetView, R.id.large_widget_sign_int_text, false);
                setViewVisible(largeWidgetView, R.id.large_widget_expense_list, true);
                setViewVisible(largeWidgetView, R.id.large_widget_progress_bar, false);
                setViewVisible(largeWidgetView, R.id.large_widget_permission_title, false);
                setViewVisible(largeWidgetView, R.id.large_widget_permission_description, false);
                // Exportability is judged from the list getExportedExpenses returns. When it has
                // none, the disabled export button stands in for the live one.
                if (ExpensesDataService.hasExportableExpense(expensesDataService.getExportedExpenses())) {

                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                            new Intent(context, WidgetExportAllActivity.class), 0);
                    largeWidgetView.setOnClickPendingIntent(R.id.large_widget_export_button, pendingIntent);
                    setViewVisible(largeWidgetView, R.id.large_widget_export_button, true);
                    setViewVisible(largeWidgetView, R.id.large_widget_export_disable_button, false);
                } else {
                    setViewVisible(largeWidgetView, R.id.large_widget_export_button, false);
                    setViewVisible(largeWidgetView, R.id.large_widget_export_disable_button, true);
                }
                Intent intent = new Intent(context,
                        WidgetRemoteViewService.class);
                // The list rows come from the remote views service named in this intent, not from
                // this method.
                largeWidgetView.setRemoteAdapter(R.id.large_widget_expense_list, intent);

                // For collection views, tapped rows' fill-in intents are merged into this
                // template, so it provides the target activity for every row.
                Intent clickIntentTemplate = new Intent(context, EditReceiptDetailActivity.class);
                PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(context, 0,
                        clickIntentTemplate,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                largeWidgetView.setPendingIntentTemplate(R.id.large_widget_expense_list,
                        clickPendingIntentTemplate);
            } else {
                setViewVisible(largeWidgetView, R.id.large_widget_export_button, false);
                setViewVisible(largeWidgetView, R.id.large_widget_export_disable_button, true);
                setViewVisible(largeWidgetView, R.id.large_widget_progress_bar, false);
                setViewVisible(largeWidgetView, R.id.large_widget_sign_int_text, false);
                setViewVisible(largeWidgetView, R.id.large_widget_expense_list, false);
                // The title is a format string whose argument is the localized storage label.
                largeWidgetView.setTextViewText(R.id.large_widget_permission_title, this.context.getString(R.string.enable_permission_msg, this.context.getString(R.string.storage)));
                setViewVisible(largeWidgetView, R.id.large_widget_permission_title, true);
                setViewVisible(largeWidgetView, R.id.large_widget_permission_description, true);

            }

        } else {
            setViewVisible(largeWidgetView, R.id.large_widget_progress_bar, false);
            setViewVisible(largeWidgetView, R.id.large_widget_sign_int_text, true);
            setViewVisible(largeWidgetView, R.id.large_widget_expense_list, false);
            setViewVisible(largeWidgetView, R.id.large_widget_permission_title, false);
            setViewVisible(largeWidgetView, R.id.large_widget_permission_description, false);
            // Signed out, the container and every button share one splash-screen PendingIntent, so
            // any tap on the widget leads there.
            Intent intent = SplashActivity.createIntent(context);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, 0);
            largeWidgetView.setOnClickPendingIntent(R.id.large_widget_layout_container, pendingIntent);
            largeWidgetView.setOnClickPendingIntent(R.id.large_widget_export_button, pendingIntent);
            largeWidgetView.setOnClickPendingIntent(R.id.large_widget_camera_button, pendingIntent);
            largeWidgetView.setOnClickPendingIntent(R.id.large_widget_header, pendingIntent);
        }
        // Errors while applying views are logged, not thrown. An exception ends the loop, so IDs
        // after the failing one keep their previous views.
        try {
            int count = appWidgetIds.length;
            for (int i = 0; i < count; i++) {
                int appWidgetId = appWidgetIds[i];
                appWidgetManager.updateAppWidget(appWidgetId, largeWidgetView);
            }
        } catch (Throwable throwable) {
            Ln.e(throwable);
        }
    }
}

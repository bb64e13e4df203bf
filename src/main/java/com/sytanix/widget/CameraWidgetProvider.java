/*
 * Drives the small camera home-screen widget. Each update binds the widget's start button to a
 * broadcast back to this provider with a custom click action. Receiving that action tracks a
 * widget metric, loads the remote shutdown config, and then either opens the camera or logs the
 * user out. Deleted-widget broadcasts are unpacked to a single ID and passed to onDeleted.
 */
package com.sytanix.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.sytanix.R;
import com.sytanix.auth.User;
import com.sytanix.metrics.Metrics;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.util.RemoteConfigManager;
import com.sytanix.util.ShutdownConfig;

import javax.inject.Inject;

import roboguice.RoboGuice;
import roboguice.util.Ln;

/**
 * Small widget. The system creates this receiver for each broadcast, so every callback injects
 * members before using them, through the application context (a receiver's own context is no
 * RoboGuice context).
 */
public class CameraWidgetProvider extends AppWidgetProvider {

    @Inject
    Metrics metrics;

    @Inject
    User user;
    @Inject
    RemoteConfigManager remoteConfigManager;
    @Inject
    NavigationService navigationService;

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        RoboGuice.getInjector(context.getApplicationContext()).injectMembers(this);
        for (int widgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);
            // The explicit component sends the click broadcast back to this same provider class,
            // whose onReceive matches the action string.
            Intent intent = new Intent(context, getClass());
            intent.setAction("android.appwidget.action.WIDGET_CLICK");
            // With request code 0 and no flags, every widget ID gets the same PendingIntent. That
            // is enough here, because the intent carries no per-widget data.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.widget_btn_start_application, pending);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        RoboGuice.getInjector(context.getApplicationContext()).injectMembers(this);
        final String action = intent.getAction();
        // This string must equal the action set in onUpdate.
        if (action.equals("android.appwidget.action.WIDGET_CLICK")) {
            metrics.trackWithValue(Metrics.Category.WIDGET, Metrics.Event.CLICK, Metrics.Label
                .WIDGET_SMALL, Metrics.Value.WIDGET_SMALL);
            remoteConfigManager.loadRemoteConfig(context, new RemoteConfigManager.Listener<ShutdownConfig>() {
                @Override
                public void onLoaded(ShutdownConfig result) {
                    // The camera opens only when an account exists and the remote config has not
                    // disabled features. If either condition fails, the user is logged out in the
                    // background.
                    if (user.accountManagerHelper.hasAccount() && !result.disableFeatures) {
                        navigationService.openCameraWidget();
                    } else {
                        user.logoutInBackground();
                    }
                }

                @Override
                public void onFailure() {
                    // A failed load is only logged, so the click then has no visible effect.
                    Ln.e("Failed to load remote configuration");
                }
            });
        }
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
            // An ID equal to INVALID_APPWIDGET_ID means the extra was absent, so nothing is passed
            // to onDeleted.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[]{appWidgetId});
            }
        }
        // super.onReceive runs for every action, including the custom click, and the base class
        // dispatches standard widget broadcasts such as updates to their callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        RoboGuice.getInjector(context.getApplicationContext()).injectMembers(this);
        super.onDeleted(context, appWidgetIds);
    }
}

/*
 * Receives the large widget's broadcasts. Updates are delegated to the shared widget builder. The
 * camera action checks the account and remote config before opening the camera, and deletions with
 * a valid ID go to onDeleted. Each callback first injects members through the application context,
 * because the system may deliver each broadcast to a fresh provider instance.
 */
package com.sytanix.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.sytanix.auth.User;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.util.RemoteConfigManager;
import com.sytanix.util.ShutdownConfig;

import javax.inject.Inject;

import roboguice.RoboGuice;
import roboguice.util.Ln;

/**
 * Provider for the Honeycomb+ Large Widget
 */
public class HoneycombPlusLargeWidgetProvider extends AppWidgetProvider {

    @Inject HoneycombLargeWidgetUtil honeycombLargeWidgetUtil;
    @Inject User user;
    @Inject RemoteConfigManager remoteConfigManager;
    @Inject NavigationService navigationService;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Injection must come before the next call, which uses the injected builder.
        RoboGuice.injectMembers(context.getApplicationContext(), this);
        honeycombLargeWidgetUtil.updateWidget(context, appWidgetManager, appWidgetIds);
    }

    @Override public void onReceive(final Context context, final Intent intent) {
        RoboGuice.getInjector(context.getApplicationContext()).injectMembers(this);

        final String action = intent.getAction();
        // Matches the action set in HoneycombLargeWidgetUtil. As with the small widget, a
        // signed-out user or disabled features log the user out, and a load failure is only
        // logged.
        if ("largeWidgetCameraAction".equals(action)) {
            remoteConfigManager.loadRemoteConfig(context, new RemoteConfigManager.Listener<ShutdownConfig>() {
                @Override public void onLoaded(final ShutdownConfig result) {
                    if (user.accountManagerHelper.hasAccount() && !result.disableFeatures) {
                        navigationService.openCameraWidget();
                    } else {
                        user.logoutInBackground();
                    }
                }

                @Override
                public void onFailure() {
                    Ln.e("Failed to load remote configuration");
                }
            });
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId =
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // INVALID_APPWIDGET_ID is the default when the ID extra is missing, so such a
            // broadcast is ignored.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] { appWidgetId });
            }
        } else {
            // Only actions matched by neither branch reach the base class, which dispatches
            // standard updates to onUpdate; the camera action and deletions stop here.
            super.onReceive(context, intent);
        }
    }
}

/*
 * Push notification settings screen whose changes are saved when the user leaves it.
 * onBackPressed, reached by back or by the up arrow, compares three fragment fields with the
 * stored account values. For each value that differs, it writes the new value, resets account sync
 * and logs a metric. It then always flags push registration for renewal and requests a sync before
 * finishing. The fragment owns both the services and the current toggle state, and this activity
 * reads them directly.
 */
package com.sytanix.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.sytanix.R;
import com.sytanix.dataservices.gcm.GCMRegistrar;
import com.sytanix.dataservices.sql.AccountInfoDataService;
import com.sytanix.fragment.SettingsPushNotificationsFragment;
import com.sytanix.metrics.Metrics;
import com.sytanix.model.PushSetting;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.sync.GcmRegistration;

import javax.inject.Inject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectFragment;

@ContentView(R.layout.settings_push_notifications_layout)
public class SettingsPushNotificationsActivity extends BaseActivity {

    @Inject NavigationService navigationService;

    /**
     * Inflated from the layout; onBackPressed reads its toggle fields and services, so it must
     * hold the user's latest choices when back is pressed.
     */
    @InjectFragment(R.id.settings_fragment)
    protected SettingsPushNotificationsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.push_notifications);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        metrics.track(Metrics.Category.PUSH_NOTIFICATIONS, Metrics.Event.VIEW);
    }

    /**
     * Up is routed through onBackPressed so it saves changes exactly as back does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    @Override
    public void onBackPressed() {

        // Persist each changed toggle and report it
        if (fragment.pushEnabled != fragment.accountInfoDataService.getReceiptStatusPushSetting().toBoolean()) {
            AccountInfoDataService accountInfoDataService = fragment.accountInfoDataService;
            PushSetting setting = PushSetting.fromValue(fragment.pushEnabled);
            // Without account info the change is not stored, but the metric below is still logged.
            if (accountInfoDataService.hasAccountInfo()) {
                accountInfoDataService.getAccountInfo().setReceiptStatusPushSetting(setting);
                // Called once per changed, stored setting, so one exit can reset sync up to three
                // times.
                accountInfoDataService.accountInfoSync.resetSync();
            }
            Metrics.Value value = fragment.pushEnabled
                    ? Metrics.Value.PUSH_NOTIFICATIONS_ON
                    : Metrics.Value.PUSH_NOTIFICATIONS_OFF;
            fragment.metrics.trackWithValue(Metrics.Category.PUSH_NOTIFICATIONS_EXPENSETOGGLE, Metrics.Event.CLICK,
                    Metrics.Label.PUSH_NOTIFICATIONS_EXPENSETOGGLE_NAME, value);
        }
        if (fragment.amexPushEnabled != fragment.accountInfoDataService.getAmexPushSetting().toBoolean()) {
            AccountInfoDataService accountInfoDataService = fragment.accountInfoDataService;
            PushSetting setting = PushSetting.fromValue(fragment.amexPushEnabled);
            if (accountInfoDataService.hasAccountInfo()) {
                accountInfoDataService.getAccountInfo().setAmexPushSetting(setting);
                accountInfoDataService.accountInfoSync.resetSync();
            }
            Metrics.Value value = fragment.amexPushEnabled
                    ? Metrics.Value.PUSH_NOTIFICATIONS_ON
                    : Metrics.Value.PUSH_NOTIFICATIONS_OFF;
            fragment.metrics.trackWithValue(Metrics.Category.PUSH_NOTIFICATIONS_AMEXTOGGLE, Metrics.Event.CLICK,
                    Metrics.Label.PUSH_NOTIFICATIONS_AMEXTOGGLE_NAME, value);
        }
        // Mode 0 corresponds to allModesSelected and 1 to the opposite. For example,
        // allModesSelected true with stored mode 1 compares true != false, so mode 0 is written.
        if (fragment.allModesSelected != (fragment.accountInfoDataService.getPushNotificationMode() == 0)) {
            AccountInfoDataService accountInfoDataService = fragment.accountInfoDataService;
            int mode = fragment.allModesSelected ? 0 : 1;
            if (accountInfoDataService.hasAccountInfo()) {
                accountInfoDataService.getAccountInfo().setPushNotificationMode(mode);
                accountInfoDataService.accountInfoSync.resetSync();
            }
            // This setting logs a category rather than a value, choosing ALL or ANY.
            Metrics.Category category = fragment.allModesSelected
                    ? Metrics.Category.PUSH_NOTIFICATIONS_ALL
                    : Metrics.Category.PUSH_NOTIFICATIONS_ANY;
            fragment.metrics.track(category, Metrics.Event.CLICK);
        }

        // Re-register for push notifications
        GcmRegistration gcmRegistration = fragment.gcmRegistration;
        GCMRegistrar gcmRegistrar = gcmRegistration.gcmRegistrar;
        // Status falls back to UNKNOWN only when not registered; a registered status is kept.
        if (!gcmRegistrar.statusDataService.status.registered) {
            gcmRegistrar.setStatus(GCMRegistrar.RegistrationStatus.UNKNOWN);
        }
        // These three steps run on every exit, changed or not. They overwrite the registration id,
        // flag registration as pending and request a sync.
        gcmRegistration.gcmRegistrar.setRegistrationId("");
        gcmRegistration.pendingGcmRegistrationDataService.setGcmRegistrationPending(true);
        gcmRegistration.syncFrameworkHelper.requestSync();

        // Finishing comes last so all the writes above happen before the screen closes.
        super.onBackPressed();
    }
}

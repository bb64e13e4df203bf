/*
 * Settings screen host that carries out what its settings fragment asks for through
 * SettingsFragmentListener: opening push settings, clearing the image disk cache, signing out and
 * opening the app website. It titles the action bar, logs a view event on each start and routes
 * the up arrow toward the receipt list.
 */
package com.sytanix.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.sytanix.R;
import com.sytanix.auth.User;
import com.sytanix.config.UniversalImageLoaderProvider;
import com.sytanix.fragment.SettingsFragment;
import com.sytanix.metrics.Metrics;
import com.sytanix.nativeui.DialogProvider;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.util.IBackgroundTask;
import com.sytanix.util.ObservableRunnable;

import javax.inject.Inject;

import roboguice.inject.ContentView;

import rx.functions.Action1;

@ContentView(R.layout.settings_layout)
public class SettingsActivity
        extends BaseActivity
        implements SettingsFragment.SettingsFragmentListener {

    @Inject UniversalImageLoaderProvider imageLoaderProvider;
    @Inject NavigationService navigationService;
    @Inject DialogProvider dialogProvider;
    @Inject User user;
    @Inject IBackgroundTask backgroundTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on every start, so coming back from a child screen counts as another view.
        metrics.track(Metrics.Category.SETTINGS, Metrics.Event.VIEW);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through NavigationService toward the receipt list instead of simply
                // finishing. Other items return false, so the superclass never handles them.
                NavigationService.navigateUpOrStart(this, ReceiptListActivity.class);
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    @Override
    public final void openPushNotificationSettings() {
        navigationService.openActivity(SettingsPushNotificationsActivity.class);
    }

    @Override
    public final void clearImageCache() {
        imageLoaderProvider.clearDiskCache();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public final void signOut() {
        // Logout runs through the background task, and the splash screen opens only in the result
        // callback, after logout has finished. compute returns null because only completion
        // matters.
        this.backgroundTask.addToActivityWithResult(this, new ObservableRunnable() {

            @Override
            public final Object compute() {
                user.logout();
                return null;
            }
        }, new Action1() {
            @Override
            public void call(Object o) {
                NavigationService.startSplashActivity(SettingsActivity.this);
            }
        });

        // The sign-out click is logged immediately, before the background logout completes.
        metrics.track(Metrics.Category.SETTINGS_SIGNOUT, Metrics.Event.CLICK);
    }

    @Override
    public final void openAppWebsite() {
        // Logged before the external page is opened.
        metrics.track(Metrics.Category.SETTINGS_APP_NAME, Metrics.Event.CLICK);
        navigationService.openUrl("http://www.vendor.example");
    }
}

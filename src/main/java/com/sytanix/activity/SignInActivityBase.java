/*
 * Shared sign-in screen behavior: it sets the action bar title, checks the remote shutdown config
 * on creation, and reacts to event-bus events for help links, options-menu refreshes and
 * permission results. The activity and the error-to-dialog converter are registered on the bus
 * only between onResume and onPause. Events posted while the screen is in the background are
 * therefore not handled here. Subclasses such as SignInActivity add their own onEventMainThread
 * handlers, which use the same registration.
 */
package com.sytanix.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;

import com.sytanix.R;
import com.sytanix.metrics.Metrics;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.service.events.CreateAccountHelpClickedEvent;
import com.sytanix.service.events.PermissionChangedEvent;
import com.sytanix.service.events.PrivacyHelpClickedEvent;
import com.sytanix.service.events.SignInEnvironmentChoiceMenuInvalidatedEvent;
import com.sytanix.service.events.SignInHelpClickedEvent;
import com.sytanix.util.EventBusHelper;
import com.sytanix.util.RemoteConfigManager;
import com.sytanix.util.ShutdownConfig;
import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.Iterator;

import javax.inject.Inject;

import roboguice.inject.ContentView;
import roboguice.util.Ln;

@ContentView(R.layout.sign_in_layout)
public class SignInActivityBase extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    @Inject EventBusHelper eventBusWrapper;
    @Inject SignInErrorsToDialogsConverter signInErrorsToDialogsConverter;
    @Inject NavigationService navigationService;
    @Inject RemoteConfigManager remoteConfigManager;
    @Inject
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
        }

        // Only a config that warns or disables features triggers the notice; a failed load is just
        // logged, and sign-in carries on.
        remoteConfigManager.loadRemoteConfig(this, new RemoteConfigManager.Listener() {

                    @Override
                    public void onLoaded(Object object) {
                        ShutdownConfig shutdownConfig = (ShutdownConfig) object;
                        if (shutdownConfig.showWarning || shutdownConfig.disableFeatures) {
                            handleShutdownConfig(shutdownConfig);
                        }
                    }

                    @Override
                    public void onFailure() {
                        Ln.e("Failed to load remote configuration");
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause unregisters both of these; changing one side without the other would leave a
        // registration behind.
        EventBusHelper.register(this);
        EventBusHelper.register(signInErrorsToDialogsConverter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventBusHelper.unregister(this);
        EventBusHelper.unregister(signInErrorsToDialogsConverter);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.sytanix_pro);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    public void onEventMainThread(SignInHelpClickedEvent event) {
        metrics.track(Metrics.Category.SIGNIN_HELP, Metrics.Event.CLICK);
        navigationService.openUrl("https://help.vendor.example/entries/24069432-sign-in");
    }

    public void onEventMainThread(CreateAccountHelpClickedEvent event) {
        metrics.track(Metrics.Category.SIGNIN_CREATEACCOUNT_HELP, Metrics.Event.CLICK);
        navigationService.openUrl("https://help.vendor.example/entries/23801423-create-account");
    }

    public void onEventMainThread(PrivacyHelpClickedEvent event) {
        metrics.track(Metrics.Category.SIGNIN_PRIVACY_HELP, Metrics.Event.CLICK);
        navigationService.openUrl("https://help.vendor.example/hc/en-us/articles/227571368");
    }

    public void onEventMainThread(SignInEnvironmentChoiceMenuInvalidatedEvent event) {
        // Asks for the options menu to be rebuilt, so its items reflect the current environment
        // choice.
        invalidateOptionsMenu();
    }

    /**
     * Shows the end-of-life notice unless the user has dismissed it: SytaNixInCMFragment records
     * the dismissal of the final notice (features disabled) and of the warning in these
     * preferences.
     */
    final void handleShutdownConfig(ShutdownConfig shutdownConfig) {
        // Each stage has its own dismissal flag, so a dismissed warning does not hide the final
        // notice once features are disabled. Both flags default to not dismissed.
        final boolean dismissed = shutdownConfig.disableFeatures
                ? prefs.getBoolean("final_eol_dismissed", false)
                : prefs.getBoolean("warning_eol_dismissed", false);
        // Skipped while finishing, since the config may load after the activity has started
        // closing.
        if (!dismissed && !isFinishing()) {
            showInCMFragment(shutdownConfig);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Pairs permissions and results by position and stops at the shorter array. For example,
        // two permissions with one result post one PermissionChangedEvent, for the first
        // permission.
        Iterator<String> permissionsIterator = Arrays.asList(permissions).iterator();
        Iterator<Integer> grantResultsIterator = Ints.asList(grantResults).iterator();
        while(permissionsIterator.hasNext() && grantResultsIterator.hasNext()) {
            EventBusHelper.post(new PermissionChangedEvent(permissionsIterator.next(), grantResultsIterator.next().intValue()));
        }
    }
}

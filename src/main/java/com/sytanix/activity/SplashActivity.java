/*
 * Routes each launch according to sign-in state and then closes itself. onStart records a
 * deep-link metric for VIEW intents that carry data, and it clears notifications. onPostResume
 * queues pending-token invalidation and then handles three cases. With an account it reconciles
 * the dev server name between preferences and account user data, and then either logs out and
 * opens sign-in, or marks account-info and GCM registration syncs pending and opens the receipt
 * list. Without an account it asks the account manager for a token. onStop unsubscribes the
 * background work.
 */
package com.sytanix.activity;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.sytanix.R;
import com.sytanix.accounts.AccountManagerHelper;
import com.sytanix.auth.User;
import com.sytanix.dataservices.ServerConfig;
import com.sytanix.dataservices.json.NotificationMappingDataService;
import com.sytanix.dataservices.prefs.FetchExpensesPendingDataService;
import com.sytanix.metrics.Metrics;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.sync.AccountInfoSync;
import com.sytanix.sync.GcmRegistration;
import com.sytanix.sync.TokenInvalidationOnSync;
import com.sytanix.util.IBackgroundTask;
import com.sytanix.util.ObservableRunnable;

import javax.inject.Inject;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.util.Ln;
import rx.functions.Action1;

/**
 * Entry point that routes the user according to the sign-in state.
 */
@ContentView(R.layout.splash_layout)
public class SplashActivity extends RoboActivity {

    @Inject
    NotificationMappingDataService notificationMappingDataService;

    @Inject
    IBackgroundTask backgroundTask;

    @Inject
    User user;

    @Inject
    NavigationService navigationService;

    @Inject
    AccountManagerHelper accountManagerHelper;

    @Inject
    FetchExpensesPendingDataService fetchExpensesDataService;

    @Inject
    Metrics metrics;

    @Inject
    AccountInfoSync accountInfoSync;

    @Inject
    GcmRegistration gcmRegistration;

    @Inject
    TokenInvalidationOnSync tokenInvalidationOnSync;

    /**
     * NEW_TASK together with CLEAR_TASK clears the existing task, so the splash becomes its only
     * activity. The application context is used so the intent does not depend on the caller's
     * context.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context.getApplicationContext(), SplashActivity.class)
                .setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Override
    protected void onStart() {
        super.onStart();
        //Track Deep Linking
        Intent intent = getIntent();
        // Only VIEW intents that carry a data URI count as deep links, and the URI string is
        // recorded as the metric value.
        if (intent != null && intent.getData() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            metrics.trackWithStringValue(Metrics.Category.USER_ACTION_DEEP_LINKING, Metrics.Event.EVENT, Metrics.Label.DEEPLINKING_URI, intent.getDataString());
        }
        // clearing notification on splash screen open
        notificationMappingDataService.cancelAllNotifications();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Token invalidation is queued on every resume, before the routing below and whichever
        // branch is then taken.
        backgroundTask.addToActivity(this, new ObservableRunnable<Object>() {
            @Override
            public Object compute() {
                tokenInvalidationOnSync.invalidatePendingToken();
                return null;
            }
        });
        // The account check uses user.accountManagerHelper rather than this activity's injected
        // accountManagerHelper.
        if (user.accountManagerHelper.hasAccount()) {
            // keep the dev server name in sync between the preferences and the account
            if (!user.accountManagerHelper.hasServerName() && user.hasDevServerPreference()) {
                AccountManagerHelper userAccountHelper = user.accountManagerHelper;
                // If the preference has no entry, the name of the server ServerConfig currently
                // reports is copied instead.
                String serverName = user.preferences.getString("PREFS_DEV_SERVER_NAME", ServerConfig.getServer().getName());
                Account account = userAccountHelper.getAccount();
                // getAccount may return null, in which case nothing is written to the account.
                if (account != null) {
                    userAccountHelper.accountManager.setUserData(account, "PREFS_DEV_SERVER_NAME", serverName);
                }
            }
            // This is the reverse copy, from the account's user data into preferences, when only
            // the account holds a server name.
            if (!user.hasDevServerPreference() && user.accountManagerHelper.hasServerName()) {
                user.preferences.edit().putString("PREFS_DEV_SERVER_NAME", user.accountManagerHelper.getServerName()).apply();
            }
            // With no preference even after both copies, the user is logged out. Sign-in opens
            // only after logout finishes, and the splash finishes then: a finishing splash would
            // drop the callback.
            if (!user.hasDevServerPreference()) {
                Ln.i("User is logging out");
                backgroundTask.addToActivityWithResult(this,
                        new ObservableRunnable() {
                            @Override
                            public Object compute() {
                                user.logout();
                                return null;
                            }
                        }, new Action1() {
                            @Override
                            public void call(Object o) {
                                NavigationService.openSignIn(SplashActivity.this);
                                finish();
                            }
                        });
                return;
            } else {
                // The returned flag is ignored here.
                fetchExpensesDataService.isFetchExpensesPending();
                Ln.i("User is logged in");
                // Each pending flag is set before its requestSync call: account info first, then
                // GCM registration.
                accountInfoSync.pendingAccountInfoSyncDataService.markAccountRetrievePending();
                accountInfoSync.syncFrameworkHelper.requestSync();
                Ln.d("Starting GCM registration from SplashActivity");
                gcmRegistration.pendingGcmRegistrationDataService.setGcmRegistrationPending(true);
                gcmRegistration.syncFrameworkHelper.requestSync();
                NavigationService.openReceiptListSignedIn(SplashActivity.this);
            }
        } else {
            Ln.i("User is not logged in");
            // Asks the account manager for a token of type "authtoken" for the provider's account
            // type, with no required features. Because this activity is passed and no account
            // exists, the account manager can launch the authenticator's sign-in screen.
            // ActivityFinisher receives the result, and the null handler means the callback runs
            // on the main thread.
            accountManagerHelper.accountManager.getAuthTokenByFeatures(
                    getString(R.string.receipts_provider_name),
                    "authtoken", null, this, null, null,
                    new AccountManagerHelper.ActivityFinisher(this), null);
        }
        // Finishes in every branch (the logout's once it is done), so the splash never stays on
        // the back stack.
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases background work tied to this activity, including the token invalidation queued
        // in onPostResume.
        backgroundTask.unsubscribe();
    }

}

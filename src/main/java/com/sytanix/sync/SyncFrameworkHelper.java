/*
 * Connects the app's single account to the Android sync framework. setUpAccount creates the
 * account for an email, replacing an account with a different name. On creation it stores the
 * token, and it always registers the account as syncable, with automatic sync and a periodic sync
 * of roughly one to two days. requestSync asks the framework to run the sync adapter right away.
 * It does the account lookup on a background thread, and when no account exists it posts
 * InvalidOutTokenEvent instead of requesting a sync.
 */
package com.sytanix.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sytanix.accounts.AccountManagerHelper;
import com.sytanix.dataservices.os.ContentResolverWrapper;
import com.sytanix.service.events.InvalidOutTokenEvent;
import com.sytanix.util.EventBusHelper;

import javax.inject.Inject;

import roboguice.util.Strings;

public class SyncFrameworkHelper {
    @Inject
    public AuthenticatorConfig authenticatorConfig;

    @Inject
    public AccountManagerHelper accountManagerHelper;

    @Inject
    ContentResolverWrapper contentResolver;

    @Inject
    EventBusHelper eventBusWrapper;

    //
    // Sync the account to server
    //
    public final void requestSync() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(final Object[] objects) {
                if(accountManagerHelper.getAccount() == null) {
                    EventBusHelper.post(new InvalidOutTokenEvent());
                }else {
                    Bundle bundle = new Bundle();
                    // The manual flag makes the framework ignore the sync settings and backoff.
                    // The expedited flag puts this request ahead of other pending syncs.
                    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    ContentResolver.requestSync(accountManagerHelper.getAccount(), authenticatorConfig.getProviderDisplayName(), bundle);
                }
                return null;
            }
        }.execute();
    }

    public final boolean setUpAccount(final String email, final String authToken) {
        Account account;

        // only 1 account allowed
        account = accountManagerHelper.getAccount();
        // A different email removes the current account before a new one is created. With the same
        // email, the existing account is kept and the token passed in is not stored.
        if (account != null && !Strings.equals(account.name, email)) {
            accountManagerHelper.removeAccount(null);
            account = null;
        }

        if (account == null) {
            account = new Account(email, accountManagerHelper.authenticatorConfig.getProviderName());
            Bundle userData = new Bundle();
            userData.putString("PREFS_DEV_SERVER_NAME", accountManagerHelper.serverSettingsDataService.getServer().getName());
            // addAccountExplicitly returns false when the account cannot be added, for example
            // when it already exists. In that case the method returns false and sync is not
            // configured.
            if (accountManagerHelper.accountManager.addAccountExplicitly(account, null, userData)) {
                accountManagerHelper.accountManager.setAuthToken(account, "authtoken", authToken);
                accountManagerHelper.preferences.edit().putString("PREFS_OAUTH_TOKEN", null).apply();
            } else {
                account = null;
            }
        }

        if (account == null)
            return false;

        // Inform the system that this account supports sync
        ContentResolver.setIsSyncable(account, authenticatorConfig.getProviderDisplayName(), 1);

        // Inform the system that this account is eligible for auto sync when the network is up
        ContentResolver.setSyncAutomatically(account, authenticatorConfig.getProviderDisplayName(), true);

        // once a day, plus a random delay of up to one more day
        ContentResolver.addPeriodicSync(account, authenticatorConfig.getProviderDisplayName(), new Bundle(), 86400L + (long) (Math.random() * 86400.0));

        return true;
    }

}

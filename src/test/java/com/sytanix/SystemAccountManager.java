package com.sytanix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.TimeUnit;

/**
 * The system's account manager where Robolectric's has no body: asking for a token by features
 * with no account of the type goes to the app's authenticator (bound through its service), and
 * the sign-in screen it answers with is started from the caller's activity.
 */
@Implements(AccountManager.class)
public class SystemAccountManager extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
            String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Account[] accounts = getAccountsByType(accountType);
        if (accounts.length > 0) {
            return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
        }
        Intent signIn = AppHost.authenticatorIntent(false);
        if (signIn != null && activity != null) {
            activity.startActivity(signIn);
        }
        return new Result(null);
    }

    /** A finished future. */
    static final class Result implements AccountManagerFuture<Bundle> {
        private final Bundle bundle;

        Result(Bundle bundle) {
            this.bundle = bundle;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Bundle getResult() {
            return bundle;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) {
            return bundle;
        }
    }
}

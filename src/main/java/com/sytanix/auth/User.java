/*
 * Gathers session operations over injected services: reading, writing and wiping
 * SharedPreferences, and logging out. Logout stops the image loader and queues the current token
 * for invalidation by the next sync run. It then asks the account helper to remove the account,
 * passing a callback that refreshes widgets. logoutInBackground does that work off the main
 * thread, and only when an account exists. It then opens the splash screen on the main thread
 * regardless.
 */
package com.sytanix.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.sytanix.accounts.AccountManagerHelper;
import com.sytanix.config.UniversalImageLoaderProvider;
import com.sytanix.dataservices.ImageToFileSaver;
import com.sytanix.dataservices.prefs.FetchExpensesPendingDataService;
import com.sytanix.dataservices.prefs.UserDataService;
import com.sytanix.dataservices.sql.AccountInfoDataService;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.nativeui.OneTimeUseTooltip;
import com.sytanix.sync.TokenInvalidationOnSync;
import com.sytanix.util.SDCardHelper;
import com.sytanix.util.WidgetRefreshUtil;

import java.util.Map;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import roboguice.util.Ln;

public class User {

    @Inject
    public SharedPreferences preferences;

    @Inject
    public AccountInfoDataService accountInfoDataService;

    @Inject
    public ExpensesDataService expensesDataService;

    @Inject
    public SDCardHelper sdCardHelper;

    @Inject
    public UniversalImageLoaderProvider universalImageLoaderProvider;

    @Inject
    public AccountManagerHelper accountManagerHelper;

    @Inject
    public UserDataService userSettingsDataService;

    @Inject
    public OneTimeUseTooltip oneTimeUseTooltip;

    @Inject
    public TokenInvalidationOnSync tokenInvalidationOnSync;

    @Inject
    public ImageToFileSaver imageToFileSaver;

    @Inject
    FetchExpensesPendingDataService fetchExpensesDataService;

    @Inject
    NavigationService navigationService;

    @Inject
    public Context context;

    @Inject
    WidgetRefreshUtil widgetService;


    /**
     * Wipes every stored preference except PREFS_DEV_SERVER_NAME, so that key survives. Removals
     * are queued on one editor and committed together by apply.
     */
    public final void clearPreferences() {

        SharedPreferences.Editor editor = preferences.edit();
        Map<String, ?> all = preferences.getAll();

        // Removals go to the editor, not to the map being iterated, and take effect only at apply.
        for (String key : all.keySet()) {

            boolean shouldRemove = !"PREFS_DEV_SERVER_NAME".equals(key);

            if (shouldRemove) {
                editor.remove(key);
            }
        }

        editor.apply();
    }

    /**
     * A missing key is first written with defValue, so later reads with another default still see
     * this first one. For example, getBooleanPreference("x", true) on an empty store persists true
     * and returns true.
     */
    public final boolean getBooleanPreference(String key, boolean defValue) {
        if (!preferences.contains(key)) {
            setBooleanPreference(key, defValue);
        }

        return preferences.getBoolean(key, defValue);
    }

    public final void setBooleanPreference(String key, boolean val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, val);
        editor.apply();
    }

    public final boolean hasDevServerPreference() {
        return preferences.contains("PREFS_DEV_SERVER_NAME");
    }

    /**
     * Order matters here. The token is captured before account removal starts. The invalidation is
     * marked pending, then this token is stored under TOKEN_TO_INVALIDATE before requestSync, so
     * the sync run can find it.
     */
    public final void logout() {

        Ln.d("User.logout()");

        // Halts the image loader's work before the account is removed.
        universalImageLoaderProvider.get().stop();
        fetchExpensesDataService.isFetchExpensesPending();

        // invalidate token on sync framework sync
        String token = accountManagerHelper.getAuthToken();
        tokenInvalidationOnSync.pendingTokenInvalidationDataService.markInvalidateAuthTokenPending();
        tokenInvalidationOnSync.pendingTokenInvalidationDataService.sharedPreferences.edit()
                .putString("TOKEN_TO_INVALIDATE", token).apply();
        tokenInvalidationOnSync.syncFrameworkHelper.requestSync();

        // Delete the account details in the background
        accountManagerHelper.removeAccount(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                // Widgets are refreshed from this callback handed to removeAccount, using the
                // outer User's injected context.
                WidgetRefreshUtil.refreshWidgets(User.this.context);
                Ln.d("Account deleted successfully");

                return null;
            }
        });

        Ln.d("Started deleting account");
    }

    public final void logoutInBackground() {
        // The result type is Object so doInBackground can return the Void from logoutIfNeeded,
        // which is always null.
        final AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... nothing) {
                // logout, including the token read and the sync request, runs on the background
                // thread here.
                return logoutIfNeeded();
            }

            @Override
            protected void onPostExecute(Object nothing) {
                super.onPostExecute((Void) nothing);
                // onPostExecute runs on the main thread, so the splash screen opens there even
                // when no account existed and nothing was logged out.
                navigationService.openSplash();
            }

            private Void logoutIfNeeded() {

                // Without an account there is nothing to log out, so only the splash navigation
                // happens.
                if (accountManagerHelper.hasAccount()) {
                    logout();
                }

                return null;
            }
        };

        task.execute();
    }
}

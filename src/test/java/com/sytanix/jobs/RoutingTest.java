/*
 * Launches the app's entry screen with AppHost.launch and checks where it lands. Without an
 * account it opens the sign-in form. With an account it opens the receipt list and asks for syncs.
 * With an account but no server name in either the account data or the preferences, it signs out.
 * Sync requests are counted with ShadowContentResolver's per-account status, read through
 * SignInTest.await because the requests are made in the background.
 */
package com.sytanix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.activity.ReceiptListActivity;
import com.sytanix.activity.SignInActivity;
import com.sytanix.activity.SignInAuthenticatorActivity;
import com.sytanix.activity.SplashActivity;
import com.sytanix.dataservices.prefs.AccountPendingDataService;
import com.sytanix.dataservices.prefs.GcmRegistrationPendingDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.concurrent.Callable;

import roboguice.RoboGuice;

/** J1: the launcher's SplashActivity routes by the account it finds. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    @Test
    public void withoutAnAccountTheLauncherOpensTheSignInForm() {
        Activity screen = AppHost.launch();

        assertEquals(SignInAuthenticatorActivity.class, screen.getClass());
        assertTrue(screen.findViewById(R.id.sign_in_username).isShown());
        // The username field starts empty, and no account exists.
        assertEquals("", ((TextView) screen.findViewById(R.id.sign_in_username)).getText().toString());
        assertNull(SignInTest.account());
    }

    @Test
    public void withAnAccountTheLauncherMarksTheSyncsAndOpensTheList() {
        SignInTest.phone();
        AppHost.signIn(Backend.newUser(), Backend.PASSWORD);
        // the flags the sign-in's splash set, taken as a sync takes them
        RoboGuice.getInjector(AppHost.app()).getInstance(AccountPendingDataService.class).isAccountRetrievePending();
        RoboGuice.getInjector(AppHost.app()).getInstance(GcmRegistrationPendingDataService.class).isGcmRegistrationPending();
        final SharedPreferences prefs = AppHost.app().getSharedPreferences("com.sytanix.prefs", Context.MODE_PRIVATE);
        final Account account = SignInTest.account();
        // The account's type is used as the authority under which its sync status is read.
        final String authority = account.type;
        // the sign-in's sync and the splash's two, requested in the background
        assertTrue(SignInTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for at least three requests before taking the baseline.
                return ShadowContentResolver.getStatus(account, authority).syncRequests >= 3;
            }
        }));
        // Baseline for counting the requests that the launch below adds.
        final int requested = ShadowContentResolver.getStatus(account, authority).syncRequests;

        Activity screen = AppHost.launch();

        assertEquals(ReceiptListActivity.class, screen.getClass());
        // Both flags read true again after the launch, which marks them anew.
        assertEquals(true, prefs.getBoolean("ACCOUNT_RETRIEVE_PENDING", false));
        assertEquals(true, prefs.getBoolean("GCM_REGISTRATION_PENDING", false));
        assertTrue(SignInTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The launch adds at least two sync requests over the baseline.
                return ShadowContentResolver.getStatus(account, authority).syncRequests >= requested + 2;
            }
        }));
    }

    @Test
    public void withAnAccountButNoServerNameAnywhereTheLauncherSignsOut() {
        SignInTest.phone();
        AppHost.signIn(Backend.newUser(), Backend.PASSWORD);
        // The server name is removed from both the account's user data and the preferences, so
        // none is found anywhere.
        android.accounts.AccountManager.get(AppHost.app()).setUserData(SignInTest.account(), "PREFS_DEV_SERVER_NAME", null);
        AppHost.app().getSharedPreferences("com.sytanix.prefs", Context.MODE_PRIVATE).edit()
                .remove("PREFS_DEV_SERVER_NAME").commit();

        Activity screen = AppHost.launch();
        // the splash stays until the logout it started is done, then opens the sign-in form
        if (screen instanceof SplashActivity) {
            screen = SignInTest.awaitNext(screen);
        }
        // Ends on SignInActivity, not on the authenticator form reached with no account.
        assertEquals(SignInActivity.class, screen.getClass());
        assertNull(SignInTest.account());
        assertTrue(screen.findViewById(R.id.sign_in_username).isShown());

        // With the account gone, a new launch behaves like the first test and opens the
        // authenticator form.
        assertEquals(SignInAuthenticatorActivity.class, AppHost.launch().getClass());
    }
}

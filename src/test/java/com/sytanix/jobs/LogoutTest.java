/*
 * Signs a new user in, checks the account's auth token is accepted by the server, then signs out
 * from the settings screen. Afterwards the server must refuse that token, the account must be gone
 * and the sign-in screen must be showing.
 */
package com.sytanix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;

import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.activity.SettingsActivity;
import com.sytanix.activity.SignInAuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** J23: signing out from the settings removes the account; the server then refuses the old token. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void signOutRemovesTheAccountAndTheServerRefusesItsToken() {
        SignInTest.phone();
        Activity list = AppHost.signIn(Backend.newUser(), Backend.PASSWORD);
        // The token is read before signing out because the account is removed afterwards and could
        // no longer be asked for it.
        final String token = AccountManager.get(AppHost.app()).peekAuthToken(SignInTest.account(), "authtoken");
        assertTrue(Backend.server().isTokenValid(token));

        shadowOf(list).clickMenuItem(R.id.receipt_list_menu_settings);
        Activity settings = SignInTest.awaitNext(list);
        assertEquals(SettingsActivity.class, settings.getClass());
        settings.findViewById(R.id.sign_out).performClick();
        AppHost.idle();
        // Confirms the sign-out question through its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Activity screen = SignInTest.awaitNext(settings);
        AppHost.sync();
        // This is polled rather than checked once, so the server's refusal may arrive after the
        // screen has changed.
        assertTrue("token still valid", SignInTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Backend.server().isTokenValid(token);
            }
        }));
        assertNull(SignInTest.account());
        assertEquals(SignInAuthenticatorActivity.class, screen.getClass());
    }
}

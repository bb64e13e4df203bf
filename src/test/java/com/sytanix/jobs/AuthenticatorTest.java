/*
 * Drives the app's account authenticator the way AccountManager does. The test binds
 * GenericAccountService, calls addAccount or getAuthToken on its binder, and records each reply in
 * answers through a response stub. The first answer to addAccount carries the intent for the
 * sign-in screen. The test starts that screen, signs in or closes it, and then reads the second
 * answer. The last test plants an expense and a search query for one user, deletes that account
 * from the screen's prompt, and signs in a second user to check that the old data is gone.
 */
package com.sytanix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.sytanix.AppHost;
import com.sytanix.Backend;
import com.sytanix.R;
import com.sytanix.accounts.GenericAccountService;
import com.sytanix.activity.ReceiptListActivity;
import com.sytanix.dataservices.prefs.UserDataService;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.model.Expense;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import roboguice.RoboGuice;

/**
 * J3: the system's add-account and getAuthToken through GenericAccountService's authenticator and
 * SignInAuthenticatorActivity's answer; with an account there, the ask to delete it, and the next
 * user's sign-in wiping the last user's data.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {
    /** What the app answered the system, in order (an error as a bundle with its code). */
    private final List<Bundle> answers = new ArrayList<>();

    @Test
    public void addAccountAnswersWithTheSignedInAccountAndItsToken() throws Exception {
        String user = Backend.newUser();
        Activity form = startAddAccount();
        SignInTest.submit(form, user, Backend.PASSWORD);

        // Index 0 holds the sign-in intent. Index 1 is what the screen answers after sign-in, so
        // waiting for two answers means the sign-in has completed.
        awaitAnswers(2);
        Bundle answer = answers.get(1);
        assertEquals(user, answer.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(form.getString(R.string.receipts_provider_name), answer.getString(AccountManager.KEY_ACCOUNT_TYPE));
        String token = answer.getString(AccountManager.KEY_AUTHTOKEN);
        assertTrue(Backend.server().isTokenValid(token));
        assertEquals(ReceiptListActivity.class, SignInTest.awaitNext(form).getClass());

        // asked for the account's token, the authenticator gives the stored one
        SystemSide.authenticator().getAuthToken(SystemSide.response(answers), SignInTest.account(), "authtoken", new Bundle());
        // getAuthToken appends a third answer, and its token must be the same one addAccount
        // returned.
        assertEquals(token, answers.get(2).getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void closingTheFormAnswersCancelled() throws Exception {
        Activity form = startAddAccount();
        // Finishing the form without signing in must still answer the pending request, here
        // through onError with ERROR_CODE_CANCELED, and must leave no account behind.
        form.finish();
        AppHost.idle();

        assertEquals(2, answers.size());
        assertEquals(AccountManager.ERROR_CODE_CANCELED, answers.get(1).getInt(AccountManager.KEY_ERROR_CODE));
        assertNull(SignInTest.account());
    }

    @Test
    public void withAnAccountItAsksToDeleteItAndTheNextUsersSignInWipesTheLastUsersData() throws Exception {
        String first = Backend.newUser();
        String second = Backend.newUser();
        SignInTest.phone();
        AppHost.signIn(first, Backend.PASSWORD);
        ExpensesDataService expenses = RoboGuice.getInjector(AppHost.app()).getInstance(ExpensesDataService.class);
        Expense left = new Expense();
        left.setId(424242L);
        // Written straight through the DAO, so the row exists without any sync and only the wipe
        // can remove it.
        expenses.database.getDao(Expense.class).create(left);
        UserDataService settings = RoboGuice.getInjector(AppHost.app()).getInstance(UserDataService.class);
        // A per-user setting that the next user's sign-in is expected to reset to an empty string.
        settings.setUserListSearchQuery("lunch");

        Activity form = startAddAccount();
        // With an account present, the add screen first shows a dialog whose message names that
        // account. Its positive button deletes the account.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(form.getString(R.string.delete_existing_question), String.valueOf(shadowOf(ask).getTitle()));
        assertTrue(String.valueOf(shadowOf(ask).getMessage()).contains(first));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Account removal completes after the click returns, so the test polls until no account is
        // left.
        assertTrue(SignInTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SignInTest.account() == null;
            }
        }));

        SignInTest.submit(form, second, Backend.PASSWORD);
        awaitAnswers(2);
        assertEquals(second, answers.get(1).getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(second, SignInTest.account().name);
        // After the second user's sign-in there must be no expense rows, an empty search query and
        // the new user name.
        assertEquals(0, expenses.database.getDao(Expense.class).countOf());
        assertEquals("", settings.getUserListSearchQuery());
        assertEquals(second, settings.getUserName());
    }

    /** Calls addAccount as the system does and starts the screen it answers with. */
    private Activity startAddAccount() throws RemoteException {
        SignInTest.phone();
        // Passes the account type from resources, the authtoken type, no required features and an
        // empty options bundle.
        SystemSide.authenticator().addAccount(SystemSide.response(answers),
                AppHost.app().getString(R.string.receipts_provider_name), "authtoken", null, new Bundle());
        AppHost.idle();
        // The first answer carries the sign-in screen's intent under KEY_INTENT. The new-task flag
        // lets the screen start outside any activity, as the system would start it.
        Intent signIn = answers.get(0).getParcelable(AccountManager.KEY_INTENT);
        return AppHost.start(signIn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The system's side of the binder calls (its hidden types stay out of the test class's own
     * signatures, which the test runner reads outside the Android sandbox).
     */
    private static final class SystemSide {
        /** The system binding the app's authenticator service, as AccountManager does. */
        static IAccountAuthenticator authenticator() {
            // The permission is granted before binding, because the authenticator's binder calls
            // are checked against it.
            shadowOf(AppHost.app()).grantPermissions("android.permission.ACCOUNT_MANAGER");
            // asInterface on the service's own binder returns a local object, so each call runs
            // directly on the test's thread.
            return IAccountAuthenticator.Stub.asInterface(
                    Robolectric.setupService(GenericAccountService.class).onBind(new Intent()));
        }

        /**
         * Appends each result or error to the shared list in the order it arrives. An error
         * becomes a bundle holding only KEY_ERROR_CODE, so tests read both kinds of answer by
         * index.
         */
        static IAccountAuthenticatorResponse response(final List<Bundle> answers) {
            return new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle value) {
                    answers.add(value);
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Bundle error = new Bundle();
                    error.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
                    answers.add(error);
                }
            };
        }
    }

    /**
     * Polls until at least count answers have arrived, so extra answers don't fail it. A timeout
     * fails the test with "no answer".
     */
    private void awaitAnswers(final int count) {
        assertTrue("no answer", SignInTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answers.size() >= count;
            }
        }));
    }
}

/*
 * Runs sign-in on behalf of an account-manager authenticator request and reports the outcome
 * through the response object read from the starting intent. onCreate tells that response the
 * request is still going on. A SignInSuccessEvent fills a result bundle with the account name,
 * account type and token, and finish sends either that bundle or a cancel error. Each time the
 * activity resumes while an account already exists, a dialog asks whether to log that user out or
 * to leave, and onPause dismisses it.
 */
package com.sytanix.activity;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.sytanix.R;
import com.sytanix.accounts.AccountManagerHelper;
import com.sytanix.auth.User;
import com.sytanix.dataservices.sql.AccountInfoDataService;
import com.sytanix.nativeui.DialogProvider;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.service.events.SignInSuccessEvent;
import com.sytanix.sync.AuthenticatorConfig;
import com.sytanix.util.IBackgroundTask;
import com.sytanix.util.ObservableRunnable;

import javax.inject.Inject;

import rx.functions.Action1;

/**
 * Sign-in activity that reports its outcome back through the
 * AccountAuthenticatorResponse passed in the starting intent.
 */
public class SignInAuthenticatorActivity extends SignInActivityBase {

    @Inject
    AccountManagerHelper accountManagerHelper;

    @Inject
    AccountInfoDataService accountInfoDataService;

    @Inject
    AuthenticatorConfig authenticatorConfig;

    @Inject
    User user;

    @Inject
    IBackgroundTask backgroundTask;

    @Inject
    DialogProvider dialogProvider;

    /**
     * Stays null when the activity was not started with an authenticator response; finish then
     * reports nothing.
     */
    private AccountAuthenticatorResponse authenticatorResponse = null;

    /**
     * Set only by the success handler. While it is still null, finish reports a cancel instead of
     * a result.
     */
    private Bundle result = null;
    /** The account-exists dialog shown by onResume; dismissed on pause, so none stacks. */
    private AlertDialog accountExistsDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra is absent when the activity is opened outside an authenticator request, so the
        // value may be null.
        authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        // Tell the authenticator that the request is still being handled.
        if (authenticatorResponse != null) {
            authenticatorResponse.onRequestContinued();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the background work this activity registered, such as the logout queued from
        // the account-exists dialog.
        backgroundTask.unsubscribe();
    }

    @Override
    public void finish() {
        if (authenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (result != null) {
                authenticatorResponse.onResult(result);
            } else {
                authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Clearing the response makes any later finish call skip reporting, so the
            // authenticator gets exactly one answer.
            authenticatorResponse = null;
        }
        super.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        //If account exists, make sure the user wants to re-authenticate with SytaNix
        if (accountManagerHelper.hasAccount()) {

            // The display name fills the placeholder in the message. With no stored account info,
            // an empty string is inserted instead.
            String message = String.format(
                    getString(R.string.sytanix_account_exists_delete_msg),
                    (accountInfoDataService.hasAccountInfo()) ? accountInfoDataService.getAccountInfo().getDisplayName() : "");
            DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Logout runs through backgroundTask, and the dialog is dismissed only in the
                    // result callback, after logout has completed, which leaves the sign-in screen
                    // usable.
                    backgroundTask.addToActivityWithResult(SignInAuthenticatorActivity.this,
                            new ObservableRunnable() {
                                @Override
                                public Object compute() {
                                    user.logout();
                                    return null;
                                }
                            }, new Action1() {
                                @Override
                                public void call(Object o) {
                                    dialog.dismiss();
                                }
                            });
                }
            };
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    // Finishing here leaves result null, so the authenticator receives
                    // ERROR_CODE_CANCELED.
                    SignInAuthenticatorActivity.this.finish();
                }
            };
            // The builder takes dialogProvider.activity as its context rather than this activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(dialogProvider.activity);
            builder.setTitle(dialogProvider.resolveText(R.string.delete_existing_question));
            builder.setMessage(message);
            builder.setPositiveButton(R.string.general_ok, confirmListener);
            builder.setNegativeButton(R.string.cancel, cancelListener);
            // The dialog is kept in a field so onPause can dismiss it. Each onResume with an
            // existing account builds and shows a new one.
            accountExistsDialog = builder.create();
            accountExistsDialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (accountExistsDialog != null) {
            accountExistsDialog.dismiss();
        }
    }

    /**
     * Handler for a successful sign-in. It builds the result, restarts routing through the splash
     * screen, and then closes this activity.
     */
    public void onEventMainThread(final SignInSuccessEvent successEvent) {
        Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, successEvent.getUsername());
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, authenticatorConfig.getProviderName());
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, successEvent.getToken());

        // The bundle is taken from the intent's extras, so the authenticator response gets the
        // same three keys as the activity result.
        result = intent.getExtras();
        setResult(RESULT_OK, intent);

        // The splash screen is started before finish, and it routes the user according to the
        // newly added account.
        NavigationService.startSplashActivity(this);

        finish();
    }
}

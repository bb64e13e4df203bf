/*
 * Turns sign-in failure events into alert dialogs, with one onEventMainThread overload for each
 * event type. Exception events are sorted by exception class, and an ApiClientException is further
 * sorted by its two codes: getErrorCode() and the errorCode field. Login-failed events and most
 * API errors share the incorrect-password dialog, whose listener posts a SignInHelpClickedEvent.
 */
package com.sytanix.activity;

import android.content.DialogInterface;

import com.sytanix.R;
import com.sytanix.api.ApiClientException;
import com.sytanix.nativeui.DialogProvider;
import com.sytanix.service.events.SignInExceptionOccurredEvent;
import com.sytanix.service.events.SignInHelpClickedEvent;
import com.sytanix.service.events.SignInLoginFailedEvent;
import com.sytanix.service.events.SignInNonProvisionedEvent;
import com.sytanix.util.EventBusHelper;

import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.inject.Inject;

import roboguice.util.Ln;

public class SignInErrorsToDialogsConverter {

    @Inject
    EventBusHelper eventBusWrapper;

    @Inject
    DialogProvider dialogProvider;

    /**
     * The click listener posts SignInHelpClickedEvent through the static EventBusHelper.post, not
     * the injected eventBusWrapper instance.
     */
    private void showIncorrectPasswordDialog() {
        dialogProvider.showAlertDialog(R.string.login_error,
                R.string.sytanix_incorrect_password,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBusHelper.post(new SignInHelpClickedEvent());
                    }
                },
                R.string.dialog_ok,
                R.string.help_me);
    }

    public void onEventMainThread(final SignInExceptionOccurredEvent event) {
        Exception e = event.getException();
        if (e instanceof ApiClientException) {
            ApiClientException apiException = (ApiClientException) e;

            // The errorCode field is compared against ApiErrorType codes only when getErrorCode()
            // is -1. For example, getErrorCode() of 5 shows the incorrect-password dialog whatever
            // errorCode holds.
            if (apiException.getErrorCode() == -1) {
                if (apiException.errorCode == ApiClientException.ApiErrorType.SERVICE_UNAVAILABLE.code) {
                    // Service unavailable and internal server error, on the next branch, both show
                    // the same maintenance message with no title.
                    dialogProvider.showSimpleAlertDialog(null, R.string.sytanix_server_maintenance_try_again_msg, null);
                } else if (apiException.errorCode ==  ApiClientException.ApiErrorType.INTERNAL_SERVER_ERROR.code) {
                    dialogProvider.showSimpleAlertDialog(null, R.string.sytanix_server_maintenance_try_again_msg, null);
                } else if (apiException.errorCode ==  ApiClientException.ApiErrorType.CLIENT_ERRORS.code) {
                    // Client errors show the unable-to-contact message without a title; the next
                    // branch shows it with the login error title.
                    dialogProvider.showSimpleAlertDialog(null, R.string.unable_to_contact_concur_msg, null);
                } else if (apiException.errorCode == ApiClientException.ApiErrorType.UNABLE_TO_CONTACT_CONCUR_CONNECT.code) {
                    dialogProvider.showSimpleAlertDialog(R.string.login_error, R.string.unable_to_contact_concur_msg, null);
                } else {
                    // Any error code that matches none of the listed types falls back to the
                    // incorrect-password dialog.
                    showIncorrectPasswordDialog();
                }
            } else {
                showIncorrectPasswordDialog();
            }
            // Both codes and the message are logged at verbose level after the dialog has been
            // chosen, whichever branch was taken.
            Ln.v("Login Error: " + apiException.errorCode + "; " + apiException.getErrorCode() + "; " + apiException.getErrorMessage());
        } else if (e instanceof UnknownHostException  || e instanceof ConnectException) {
            // An unresolved host or a failed connection is reported as a network problem rather
            // than a login error.
            dialogProvider.showSimpleAlertDialog(R.string.no_network_connection_toast,
                    R.string.network_error_msg, null);
        } else {
            // Any other exception type gets the generic try-again-later dialog.
            dialogProvider.showSimpleAlertDialog(R.string.general_error,
                    R.string.internal_client_error_login_later, null);
        }
    }

    public void onEventMainThread(final SignInLoginFailedEvent event) {
        showIncorrectPasswordDialog();
    }

    /**
     * An account that is not provisioned gets its own titled dialog, separate from the password
     * errors.
     */
    public void onEventMainThread(final SignInNonProvisionedEvent event) {
        dialogProvider.showSimpleAlertDialog(R.string.provisioning_error_title,
                R.string.sytanix_provisioning_error_message, null);
    }
}

/*
 * Shows the app's dialogs in two ways. The instance methods build a plain AlertDialog on the
 * injected activity and accept a resource id or any object as text. The static methods create
 * confirmation or error-option dialog fragments and hand them to showDialogFragment. That method
 * attaches each dialog to a target fragment with a request code and shows it under a tag.
 */
package com.sytanix.nativeui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.sytanix.R;
import com.sytanix.fragment.ConfirmationDialogFragment;
import com.sytanix.fragment.ProcessingErrorOptionsDialog;

import javax.inject.Inject;

public class DialogProvider {
    private static final String TAG_SIGN_OUT = "TAG_SIGN_OUT";
    private static final String TAG_DELETE = "TAG_DELETE";
    private static final String TAG_EXPORT = "TAG_EXPORT";
    private static final String TAG_EXPORT_MANUAL = "TAG_EXPORT_MANUAL";
    private static final String TAG_PROCESSING_ERROR = "TAG_PROCESSING_ERROR";
    private static final int EXPORT_RECEIPT_REQUEST_CODE = 101;
    private static final int PROCESSING_ERROR_OPTION_REQUEST_CODE = 105;

    /**
     * Public. WifiSettingsClickListener uses it to start settings activities.
     */
    public final Activity activity;


    @Inject
    public DialogProvider(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each label may be a string resource Integer, any other object (its toString is used), or
     * null. A null title also drops the alert icon, and a null positive label drops that button. A
     * null negative label becomes R.string.general_ok. The listener goes only on the negative
     * button; the positive button has no listener and just closes the dialog.
     */
    public final void showAlertDialog(@Nullable Object title, @Nullable Object message, DialogInterface.OnClickListener onClickListener, @Nullable Object positiveButtonLabel, @Nullable Object onNegativeClickLabel) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            if (null != title) {
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(resolveText(title));
            }

            // Not cancelable, so back presses and outside taps cannot close it; the user must
            // press a button.
            builder.setMessage(resolveText(message))
                    .setCancelable(false);

            if (null != positiveButtonLabel) {
                builder.setPositiveButton(resolveText(positiveButtonLabel), null);
            }

            if (null == onNegativeClickLabel) {
                onNegativeClickLabel = R.string.general_ok;
            }

            builder.setNegativeButton(resolveText(onNegativeClickLabel), onClickListener);


            AlertDialog alert = builder.create();
            // show throws BadTokenException when the activity's window is gone, for example after
            // the activity has finished. The exception is caught here, so no dialog appears and
            // nothing propagates.
            alert.show();

        } catch (WindowManager.BadTokenException bte) {

        }
    }

    public final void showSimpleAlertDialog(@Nullable Object title, @Nullable Object message, DialogInterface.OnClickListener onClickListener) {
        showAlertDialog(title, message, onClickListener, null, null);
    }

    /**
     * Any Integer is looked up as a resource id. For example, R.string.general_ok gives its
     * localized text, the String "Retry" is returned as is, and null gives null.
     */
    public final String resolveText(Object resourceOrString) {
        final String text;
        if (resourceOrString instanceof Integer) {
            text = activity.getResources().getString((Integer) resourceOrString);
        } else if (null != resourceOrString) {
            text = resourceOrString.toString();
        } else {
            text = null;
        }

        return text;
    }

    public static void showSignOutDialog(Fragment fragment, int requestCode, String title) {
        showConfirmationDialog(fragment, requestCode, TAG_SIGN_OUT, title, R.string.Logout, R.string.cancel, null);
    }

    /**
     * The quantity picks the plural form of the title, for example 1 versus 3 receipts, using the
     * locale's plural rules.
     */
    public static void showDeleteDialog(Fragment fragment, int requestCode, int quantity, Bundle extras) {

        String title = fragment.getResources().getQuantityString(R.plurals.delete_detail_receipt, quantity);

        showConfirmationDialog(fragment, requestCode, TAG_DELETE, title, R.string.sytanix_delete_receipt_button, R.string.cancel, extras);
    }

    public static void showDeleteExportingDialog(Fragment fragment, int requestCode, int quantity, Bundle extras) {
        final String title = fragment.getResources().getQuantityString(R.plurals.delete_exporting_receipt, quantity);
        showConfirmationDialog(fragment, requestCode, TAG_DELETE, title, R.string.sytanix_delete_receipt_button, R.string.cancel, extras);
    }

    public static void showDeleteExportingConfirmDialog(Fragment fragment, int requestCode, int quantity, Bundle extras) {
        final String title = fragment.getResources().getQuantityString(R.plurals.delete_exporting_receipt, quantity);
        showConfirmationDialog(fragment, requestCode, TAG_DELETE, title, R.string.sytanix_delete_receipt_button, R.string.cancel, extras);
    }

    /**
     * Uses the fixed EXPORT_RECEIPT_REQUEST_CODE, so the target fragment must look for 101 when
     * handling results.
     */
    public static void showExportDialog(Fragment fragment, int quantity, Bundle extras) {
        String title = fragment.getResources().getQuantityString(R.plurals.export_detail_receipt, quantity);
        showConfirmationDialog(fragment, EXPORT_RECEIPT_REQUEST_CODE, TAG_EXPORT, title, R.string.Export, R.string.cancel, extras);
    }

    public static void showManualExportDialog(Fragment fragment, int requestCode) {
        String title = fragment.getString(R.string.manual_export_confirmation);
        showConfirmationDialog(fragment, requestCode, TAG_EXPORT_MANUAL, title, R.string.Export, R.string.continue_edit, null);
    }

    /**
     * requestCode is passed both to newInstance and to setTargetFragment.
     */
    public static void showConfirmationDialog(Fragment fragment, int requestCode, String tag, String title, int action, int cancel, Bundle extras) {

        final DialogFragment dialog = ConfirmationDialogFragment.newInstance(title, action, cancel, requestCode, extras);
        showDialogFragment(dialog, fragment, requestCode, tag);

    }

    /**
     * Links the dialog to fragment and requestCode so it can report back to that fragment, then
     * shows it in that fragment's own FragmentManager under tag. The fragment must be attached, or
     * getFragmentManager returns null.
     */
    public static void showDialogFragment(DialogFragment dialog, Fragment fragment, int requestCode, String tag) {
        dialog.setTargetFragment(fragment, requestCode);
        dialog.show(fragment.getFragmentManager(), tag);
    }

    /**
     * Always uses PROCESSING_ERROR_OPTION_REQUEST_CODE and TAG_PROCESSING_ERROR, whatever the
     * caller.
     */
    public static void showProcessingErrorDialog(final Fragment fragment, final long expenseId, boolean redoable) {
        final ProcessingErrorOptionsDialog dialog = ProcessingErrorOptionsDialog.newInstance(expenseId, redoable);

        showDialogFragment(dialog, fragment, PROCESSING_ERROR_OPTION_REQUEST_CODE, TAG_PROCESSING_ERROR);
    }
}

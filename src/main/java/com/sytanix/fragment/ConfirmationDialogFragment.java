/*
 * Shows an alert dialog whose message, button labels, request code and extra bundle are packed
 * into the fragment arguments by newInstance and read back in onCreateDialog. Button clicks go to
 * the target fragment, which must implement ConfirmationDialogListener. The request code is passed
 * along so one caller can tell several dialogs apart, and the positive callback also hands back
 * the extras bundle.
 */
package com.sytanix.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.sytanix.R;

import roboguice.fragment.RoboDialogFragment;

public final class ConfirmationDialogFragment extends RoboDialogFragment {

    private static final String ARG_TITLE_TEXT = "ARG_TITLE_TEXT";
    private static final String ARG_MESSAGE_TEXT = "ARG_MESSAGE_TEXT";
    private static final String ARG_POSITIVE_ID = "ARG_POSITIVE_ID";
    private static final String ARG_NEGATIVE_ID = "ARG_NEGATIVE_ID";
    private static final String ARG_REQUEST_CODE = "ARG_REQUEST_CODE";
    private static final String ARG_EXTRAS = "ARG_EXTRAS";

    /**
     * Taken from the target fragment in onCreate and called by both button handlers.
     */
    private ConfirmationDialogListener listener;

    public interface ConfirmationDialogListener {
        void onPositiveClick(final int requestCode, final Bundle extras);
        void onNegativeClick(final int requestCode);
    }

    public static ConfirmationDialogFragment newInstance(final String message, int positive, int negative,
                                                         final int requestCode, final Bundle extras) {
        ConfirmationDialogFragment frag = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        // newInstance stores no title, so a dialog built from it has its title area removed.
        args.putString(ARG_TITLE_TEXT, null);
        args.putString(ARG_MESSAGE_TEXT, message);
        args.putInt(ARG_POSITIVE_ID, positive);
        args.putInt(ARG_NEGATIVE_ID, negative);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putBundle(ARG_EXTRAS, extras);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // When the target fragment lacks the interface, the cast fails and is rethrown with a
            // clearer message. A null target passes the cast.
            listener = (ConfirmationDialogListener)getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement ConfirmationDialogListener interface");
        }
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle args = getArguments();

        final String title = args.getString(ARG_TITLE_TEXT);
        final String message = args.getString(ARG_MESSAGE_TEXT);
        // The defaults apply only when a key is missing, and newInstance always stores both ids.
        final int positiveId = args.getInt(ARG_POSITIVE_ID, R.string.general_ok);
        final int negativeId = args.getInt(ARG_NEGATIVE_ID, R.string.cancel);
        final int requestCode = args.getInt(ARG_REQUEST_CODE);
        final Bundle requestExtras = args.getBundle(ARG_EXTRAS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);

        builder.setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onPositiveClick(requestCode, requestExtras);
            }
        });
        // Passing -1 as the negative id leaves the dialog with only the positive button.
        if (negativeId != -1) {
            builder.setNegativeButton(negativeId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNegativeClick(requestCode);
                }
            });
        }
        final Dialog dialog = builder.create();

        // An empty or null title removes the title area instead of showing a blank one.
        if (TextUtils.isEmpty(title)) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } else {
            dialog.setTitle(title);
        }
        return dialog;
    }
}

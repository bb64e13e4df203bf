/*
 * Asks the user to confirm editing one expense, showing a message with an edit button and a cancel
 * button. The expense id and message travel in the fragment arguments from newInstance. Pressing
 * edit hands the id to the target fragment, which must implement
 * EditExpenseConfirmationDialogListener, and pressing cancel just dismisses the dialog.
 */
package com.sytanix.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.sytanix.R;

import roboguice.fragment.RoboDialogFragment;

public final class EditExpenseConfirmationDialog extends RoboDialogFragment {
    private static final String ARG_EXPENSE_ID = "ARG_EXPENSE_ID";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";

    private EditExpenseConfirmationDialogListener listener;

    public interface EditExpenseConfirmationDialogListener {
        void onEditRequested(long expenseId);
    }

    public static EditExpenseConfirmationDialog newInstance(final long expenseId, final String message) {
        EditExpenseConfirmationDialog frag = new EditExpenseConfirmationDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_EXPENSE_ID, expenseId);
        args.putString(ARG_MESSAGE, message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The cast fails with a clearer message when the target fragment lacks the interface;
            // a null target passes the cast.
            listener = (EditExpenseConfirmationDialogListener)getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement EditExpenseConfirmationDialogListener interface");
        }
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle args = getArguments();

        // The -1 default is used only when the argument is missing, and newInstance always stores
        // the id.
        final long expenseId = args.getLong(ARG_EXPENSE_ID, -1);
        final String message = args.getString(ARG_MESSAGE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);

        builder.setPositiveButton(R.string.edit_receipt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onEditRequested(expenseId);
            }
        });
        // With no listener, cancel just dismisses the dialog and notifies no one.
        builder.setNegativeButton(R.string.cancel, null);
        final Dialog dialog = builder.create();
        // The dialog shows no title area, only the message and the two buttons.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}

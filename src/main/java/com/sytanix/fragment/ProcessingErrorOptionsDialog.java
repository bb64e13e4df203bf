package com.sytanix.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.sytanix.R;

import roboguice.fragment.RoboDialogFragment;

/**
 * A simple fragment containing a basic dialog that provides the user options when their expense enters the error
 * state.
 * The options are to retake, enter the information manually, or resend.
 */
public final class ProcessingErrorOptionsDialog extends RoboDialogFragment {

	/**
	 * The expenseId of the expense in the error state
	 */
	private static final String ARG_EXPENSE_ID = "ARG_EXPENSE_ID";

	/**
	 * Argument that controls whether or not we show the "resend" option.
	 */
	private static final String ARG_RESEND = "ARG_RESEND";

	/**
	 * Set in onCreate from the target fragment.
	 */
	private ProcessingErrorOptionsListener listener;

	/**
	 * Creates an instance of this dialog fragment.
	 *
	 * @param expenseId The expense id of the expense with the error, required for sending back info to the calling
	 *                  fragment
	 * @param showResend Controls whether or not we show the "resend" option
	 * @return the dialog fragment containing the dialog.
	 */
	public static ProcessingErrorOptionsDialog newInstance(long expenseId, boolean showResend) {
		ProcessingErrorOptionsDialog dialogFragment = new ProcessingErrorOptionsDialog();
		Bundle args = new Bundle();
		args.putLong(ARG_EXPENSE_ID, expenseId);
		args.putBoolean(ARG_RESEND, showResend);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// The caller must set a target fragment that implements the listener. A null target
			// passes this cast and leaves listener null, so any button that calls the listener
			// would then throw.
			listener = (ProcessingErrorOptionsListener) getTargetFragment();
		} catch (ClassCastException cce) {
			// Rethrown with a message that names the required interface.
			throw new ClassCastException("Calling fragment must implement ProcessingErrorOptionsListener interface");
		}
	}

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {

		Bundle arguments = getArguments();

		/*
		* We need to create these local variables so that we can use them later in the inner class
		*/
		final long expenseId = arguments.getLong(ARG_EXPENSE_ID, -1);
		// The expense id is -1 when the dialog was not created through newInstance, and that value
		// is passed to the listener unchanged.
		final boolean resend = arguments.getBoolean(ARG_RESEND, false);

		final Dialog dialog = new Dialog(getActivity());
		// requestFeature must run before setContentView, or Android throws
		// AndroidRuntimeException.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_processing_error_options);

		dialog.findViewById(R.id.dialog_processing_error_retake).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onRetake(expenseId);
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.dialog_processing_error_manual).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onManualEntry(expenseId);
				dialog.dismiss();
			}
		});

		View resendView = dialog.findViewById(R.id.dialog_processing_error_resend);

		if (resend) {
			resendView.setVisibility(View.VISIBLE);
			resendView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onResend(expenseId);
					dialog.dismiss();
				}
			});
		} else {
			// GONE hides the resend row without leaving an empty gap.
			resendView.setVisibility(View.GONE);
		}

		dialog.findViewById(R.id.dialog_processing_error_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only dismisses the dialog. The listener is not notified.
				dialog.dismiss();
			}
		});

		return dialog;
	}

	/**
	 * Provides call back methods to notify the listener that something was selected.
	 */
	public interface ProcessingErrorOptionsListener {
		/**
		 * Notifies the listener that "retake" was selected
		 *
		 * @param expenseId the expenseId of the expense that had errors on processing
		 */
		public void onRetake(long expenseId);

		/**
		 * Notifies the listener that "manual entry" was selected
		 *
		 * @param expenseId the expenseId of the expense that had errors on processing
		 */
		public void onManualEntry(long expenseId);

		/**
		 * Notifies the listener that "resend" was selected
		 *
		 * @param expenseId the expenseId of the expense that had errors on processing
		 */
		public void onResend(long expenseId);
	}
}

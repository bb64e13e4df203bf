package com.sytanix.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sytanix.service.events.SDCardCheckEvent;
import com.sytanix.util.EventBusHelper;

import javax.inject.Inject;

import roboguice.fragment.RoboDialogFragment;

/**
 * Callers must set dialogContext and messageId before the dialog is created. getContext returns
 * dialogContext, and the builder uses it directly. A dialog restored by the fragment manager gets
 * its message back from the saved state and its activity as context.
 */
public class MountDialogFragment extends RoboDialogFragment {

	@Inject
	EventBusHelper eventBusWrapper;

	public Context dialogContext;

	public int messageId;

	@Override
	public Context getContext() {
		return dialogContext;
	}

	public MountDialogFragment() {
		// Start with an empty arguments bundle.
		setArguments(new Bundle());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("messageId", messageId);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			messageId = savedInstanceState.getInt("messageId", messageId);
		}
		if (dialogContext == null) {
			dialogContext = getActivity();
		}
		return new AlertDialog.Builder(dialogContext)
				.setMessage(messageId)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// Only the yes button posts an SDCardCheckEvent. Dismissing the dialog any
						// other way posts nothing.
						EventBusHelper.post(new SDCardCheckEvent());
					}
				}).create();
	}
}

/*
 * Shows a dialog built from a ShutdownConfig passed in the arguments: warning text, a learn-more
 * web link and a main button. While the dialog is shown, the activity is locked to portrait.
 * Cancelling the dialog, or any path through dismissEolNotice, restores full-sensor orientation.
 * When disableFeatures is set, the main button launches the app with a fixed package name or falls
 * back to that package's store URI, and closing records the final flag. Otherwise both the main
 * button and close record the warning flag. Both flags are stored in UserDataService's shared
 * preferences.
 */
package com.sytanix.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sytanix.R;
import com.sytanix.dataservices.prefs.UserDataService;
import com.sytanix.util.ShutdownConfig;

import javax.inject.Inject;

import roboguice.fragment.RoboDialogFragment;
import roboguice.util.Ln;

public class SytaNixInCMFragment extends RoboDialogFragment {

	ShutdownConfig shutdownConfig;

	@Inject
	UserDataService userDataService;

	public SytaNixInCMFragment() {

	}

	/**
	 * The config goes into the arguments, so the fragment manager can hand it back when it
	 * recreates the fragment.
	 */
	public static SytaNixInCMFragment newInstance(ShutdownConfig shutdownConfig) {
		SytaNixInCMFragment cmFragmentDialog = new SytaNixInCMFragment();

		Bundle args = new Bundle();
		args.putSerializable("shutdownconfig", shutdownConfig);
		cmFragmentDialog.setArguments(args);

		return cmFragmentDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.dialog_theme);
		// Orientation is locked here and restored in onCancel and dismissEolNotice.
		getActivity()
			.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Bundle args = getArguments();
		// The instanceof test also rejects a missing key, which leaves shutdownConfig null.
		if (args != null && args.getSerializable("shutdownconfig") instanceof ShutdownConfig) {
			shutdownConfig = (ShutdownConfig) args.getSerializable("shutdownconfig");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sytanix_in_cm_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		TextView descriptionView = (TextView) view.findViewById(R.id.sytanix_cm_description_gtm);
		descriptionView.setText(shutdownConfig.warningText);

		View learnMoreLink = view.findViewById(R.id.sytanix_cm_learn_more);
		learnMoreLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shutdownConfig.messageUrl)));
			}
		});

		// Copied into a final local so both click listeners can use the value read at view
		// creation.
		final boolean disableFeatures = shutdownConfig.disableFeatures;

		Button openCmButton = (Button) view.findViewById(R.id.sytanix_cm_button_open_cm);
		if (disableFeatures) {
			// Only the disable case relabels the button; otherwise the layout's own text stays.
			openCmButton.setText(R.string.sytanix_in_cm_button_text);
		}
		openCmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (disableFeatures) {
					Context context = getContext();
					Intent intent = context.getPackageManager()
						.getLaunchIntentForPackage("com.dranetra.breeze");
					// getLaunchIntentForPackage returns null when the package has no launchable
					// activity, which selects the store fallback.
					if (intent != null) {
						// The CM app is installed. Start the CM app.
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
					} else {
						// The CM app is not installed. Open the market for the CM app.
						intent = new Intent(Intent.ACTION_VIEW);
						// Opening this market URI needs an installed app that handles it; with none,
						// nothing opens.
						intent.setData(Uri.parse("market://details?id=com.dranetra.breeze"));
					}
					// This one catch covers both the launch intent and the store fallback, logging
					// the intent's data instead of failing.
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Ln.w(e, "No app opens " + intent.getData());
					}
				} else {
					// In warning mode the main button just closes the notice and records the
					// warning flag.
					dismissEolNotice(false);
				}
			}
		});

		View closeLink = view.findViewById(R.id.sytanix_cm_button_close);
		closeLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close records the final flag when features are disabled, and the warning flag
				// otherwise.
				dismissEolNotice(disableFeatures);
			}
		});
	}

	/**
	 * Closing with the back button records nothing, but gives the activity back its orientation.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	protected final void dismissEolNotice(boolean finalEol) {
		// With no service, no flag is written, but the orientation is still restored and the
		// dialog still dismissed.
		if (userDataService != null) {
			// apply() commits the edit to memory at once and writes it to disk in the background.
			if (finalEol)
				userDataService.sharedPreferences.edit().putBoolean("final_eol_dismissed", true).apply();
			else
				userDataService.sharedPreferences.edit().putBoolean("warning_eol_dismissed", true).apply();
		}
		getActivity()
			.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		// dismiss() does not call onCancel, which is why the orientation is restored in this
		// method as well.
		dismiss();
	}
}

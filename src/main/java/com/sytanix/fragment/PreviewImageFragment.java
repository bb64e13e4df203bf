/*
 * Shows a captured image and lets the user accept it or retake it. The image URI comes from the
 * hosting activity's intent extra "extra_image_uri". If there are no extras or no URI, it logs an
 * error, finishes the activity and wires nothing. Otherwise the image is loaded into the
 * ImageView, and both buttons end the activity with RESULT_OK. Retake sets extra_retake_image to
 * true; accept sets it to false and sends the URI back.
 */
package com.sytanix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.sytanix.R;
import com.sytanix.config.UniversalImageLoaderProvider;

import javax.inject.Inject;

import roboguice.fragment.provided.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class PreviewImageFragment extends RoboFragment {

	Uri imageUri;

	@InjectView(R.id.camera_preview)
	ImageView cameraPreview;

	@InjectView(R.id.retake_btn)
	Button retakeButton;

	@InjectView(R.id.accept_btn)
	Button acceptButton;

	@Inject
	UniversalImageLoaderProvider universalImageLoaderProvider;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.preview_image_fragment, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle extras = getActivity().getIntent().getExtras();
		if (extras == null) {
			Ln.e("Started Preview Activity without extras");
			getActivity().finish();
		} else {
			imageUri = (Uri) extras.getParcelable("extra_image_uri");
			if (imageUri == null) {
				Ln.e("Preview Activity without extra_image_uri extra");
				getActivity().finish();
			}
		}

		// This guard is still needed after finish(), because finish only requests the end of the
		// activity and this method keeps running.
		if (imageUri != null) {
			// loadImageSync returns the decoded bitmap directly, so the image is set before
			// onViewCreated returns.
			cameraPreview.setImageBitmap(universalImageLoaderProvider.get().loadImageSync(imageUri.toString(), null, null));

			retakeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent().putExtra("extra_retake_image", true);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			});

			acceptButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Both buttons report RESULT_OK, so the caller tells them apart by the
					// extra_retake_image boolean.
					Intent intent = new Intent().putExtra("extra_retake_image", false)
							.putExtra("extra_image_uri", imageUri);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			});
		}
	}
}

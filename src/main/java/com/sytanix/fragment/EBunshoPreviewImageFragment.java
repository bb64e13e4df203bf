/*
 * Previews an image whose URI comes from the host activity's intent extras, and warns when a
 * background quality check reports the image blurry. The blur result is kept across recreation in
 * the saved state, so a restored fragment only sets the warning's visibility instead of checking
 * again. Retake reopens the gallery or camera, depending on the activity name in the
 * sourceActivity extra. Accept stores the image through imagesStorage. Both paths record a metrics
 * event and finish the host activity.
 */
package com.sytanix.fragment;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranetra.receipt.detection.nativemath.QualityAssessment;
import com.sytanix.R;
import com.sytanix.activity.CameraActivity;
import com.sytanix.activity.GalleryActivity;
import com.sytanix.config.UniversalImageLoaderProvider;
import com.sytanix.dataservices.ImagesStorage;
import com.sytanix.metrics.Metrics;
import com.sytanix.nativeui.NavigationService;

import javax.inject.Inject;

import roboguice.fragment.provided.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class EBunshoPreviewImageFragment extends RoboFragment {
    @InjectView(R.id.camera_preview)
    ImageView cameraPreview;
    @InjectView(R.id.retake_btn)
    Button retakeButton;
    @InjectView(R.id.accept_btn)
    Button acceptButton;
    @InjectView(R.id.blur_warning_view)
    TextView blurTextView;
    @Inject
    Metrics metrics;
    @Inject
    ImagesStorage imagesStorage;
    @Inject
    QualityAssessment qualityAssessment;
    @Inject
    UniversalImageLoaderProvider universalImageLoaderProvider;
    @Inject
    Handler handler;
    @Inject
    NavigationService navigationService;

    Uri imageUri;
    /**
     * Null means the image has not been assessed. The background check only ever sets true, and a
     * saved value can also be restored.
     */
    protected Boolean isBlurred;
    private String sourceActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restoring the value here, before onViewCreated runs, lets the view setup skip a second
        // assessment.
        if ((savedInstanceState != null) && (savedInstanceState.containsKey("isBlurred"))) {
            isBlurred = savedInstanceState.getBoolean("isBlurred", false);
        }
        return inflater.inflate(R.layout.ebunsho_preview_image_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written only once the value is known, so a null value leaves the key out and the check
        // runs again after recreation.
        if (isBlurred != null) {
            outState.putBoolean("isBlurred", isBlurred);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        metrics.track(Metrics.Category.EBUNSHO_IMAGE_WARNING, Metrics.Event.VIEW);

        final Bundle extras = getActivity().getIntent().getExtras();
        if (extras == null) {
            Ln.e("Started Preview Activity without extras");
            // finish does not stop this method; because imageUri stays null, the view setup below
            // is skipped.
            getActivity().finish();
        } else {
            imageUri = extras.getParcelable("extra_image_uri");
            if (imageUri == null) {
                Ln.e("Preview Activity without extra_image_uri extra");
                getActivity().finish();
            }

            sourceActivity = extras.getString("sourceActivity");
        }

        if (imageUri != null) {
            // Decodes the image synchronously on the calling thread, with default size and display
            // options.
            cameraPreview.setImageBitmap(universalImageLoaderProvider.get().loadImageSync(imageUri.toString(), null, null));
            if (isBlurred == null) {
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        boolean result;
                        String imagePath = imageUri.getPath();
                        // Runs off the main thread and passes only the path part of the URI to the
                        // assessment.
                        result = qualityAssessment.assess(imagePath).blurry;

                        if (result) {
                            isBlurred = true;
                            // The warning's visibility is changed through the injected handler
                            // rather than directly from this background thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    blurTextView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        return null;
                    }
                }.execute();
            } else {
                // Takes this branch when the value was restored, so the warning matches the
                // earlier result without assessing again.
                blurTextView.setVisibility(isBlurred ? View.VISIBLE : View.GONE);
            }

            // A null transformation shows the button labels exactly as written, with no case
            // change from the theme.
            retakeButton.setTransformationMethod(null);
            acceptButton.setTransformationMethod(null);

            retakeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // sourceActivity holds a simple class name. Any other value, including null,
                    // is handled as a share: it is only tracked before finishing.
                    if (GalleryActivity.class.getSimpleName().equals(sourceActivity)) {
                        if (navigationService.isImagePickerAvailable()) {
                            navigationService.openGallery();
                            metrics.track(Metrics.Category.EBUNSHO_IMAGE_WARNING_GALLERY_RETAKE, Metrics.Event.CLICK);
                        } else {
                            // When no picker is available, the user only sees a message, and the
                            // activity still finishes.
                            Toast.makeText(getActivity(), R.string.gallery_unavailable_msg, Toast.LENGTH_LONG).show();
                        }
                        getActivity().finish();
                    } else if (CameraActivity.class.getSimpleName().equals(sourceActivity)) {
                        if (navigationService.isImageCaptureAvailable()) {
                            navigationService.openCamera();
                            metrics.track(Metrics.Category.EBUNSHO_IMAGE_WARNING_CAMERA_RETAKE, Metrics.Event.CLICK);
                        } else {
                            Toast.makeText(getActivity(), R.string.camera_unavailable_msg, Toast.LENGTH_LONG).show();
                        }
                        getActivity().finish();
                    } else {
                        metrics.track(Metrics.Category.EBUNSHO_IMAGE_WARNING_SHARE_RETAKE, Metrics.Event.CLICK);
                    }
                    getActivity().finish();
                }
            });

            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Accepting stores the image even when it was flagged blurry.
                    imagesStorage.storeUnchecked(imageUri);
                    metrics.track(Metrics.Category.EBUNSHO_IMAGE_WARNING_ACCEPT, Metrics.Event.CLICK);
                    getActivity().finish();
                }
            });
        }
    }
}

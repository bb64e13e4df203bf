/*
 * Drives one receipt photo: it picks an output file, launches the camera with a file provider URI
 * for it, and handles what comes back. ensureCameraReady starts a capture only while imageFile is
 * null, so the path kept in instance state stops a return from the camera from launching a second
 * capture. onActivityResult routes a finished capture to processCapturedImage, which sends a sharp
 * image straight on and shows a blurred one in a preview; the preview's result either stores the
 * receipt or resets imageFile to shoot again. Permission results are posted as events, and a
 * granted camera permission retries the setup.
 */
package com.sytanix.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dranetra.receipt.detection.nativemath.QualityAssessment;
import com.sytanix.R;
import com.sytanix.dataservices.IFileProvider;
import com.sytanix.dataservices.ImageToFileSaver;
import com.sytanix.dataservices.ImagesStorage;
import com.sytanix.dataservices.json.NotificationMappingDataService;
import com.sytanix.dataservices.os.GalleryImagesDataService;
import com.sytanix.dataservices.prefs.UserDataService;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.json.BlurInfo;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.service.events.PermissionChangedEvent;
import com.sytanix.util.IPermissionManager;
import com.sytanix.util.EventBusHelper;
import com.google.common.primitives.Ints;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import javax.inject.Inject;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Activity that takes care of camera usage.
 */
@ContentView(R.layout.activity_camera)
public class BaseCameraActivity extends RoboActivity {

    /**
     * Stores the path to the camera picture output file.
     */
    protected File imageFile;

    /**
     * Made visible together with the warning text below, and only when the camera permission is
     * missing.
     */
    @InjectView(R.id.camera_no_permission_warning_recovery_text)
    TextView cameraNoPermissionRecoveryPathText;

    @InjectView(R.id.camera_no_permission_warning)
    TextView cameraNoPermissionWarningText;

    @Inject
    IFileProvider fileProvider;

    @Inject
    NavigationService navigationService;

    @Inject
    ImagesStorage storage;

    @Inject
    ExpensesDataService expensesDataService;

    @Inject
    NotificationMappingDataService notificationMappingDataService;

    @Inject
    UserDataService userDataService;

    @Inject
    QualityAssessment qualityAssessment;

    @Inject
    ImageToFileSaver imageToFileSaver;

    @Inject
    GalleryImagesDataService galleryImagesDataService;

    @Inject
    IPermissionManager permissionManager;

    @Inject
    EventBusHelper eventBusWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the output file path if the activity was recreated, for example while the
        // camera app was in front.
        restoreImageFile(savedInstanceState);

        notificationMappingDataService.cancelAllNotifications();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ensureCameraReady();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (imageFile != null) {
            // Saved only when set; a null imageFile leaves the key out, so restoreImageFile keeps
            // the field null.
            outState.putString("com.sytanix.state.camera.image_filename", imageFile.getAbsolutePath());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        restoreImageFile(savedInstanceState);
    }

    private void restoreImageFile(Bundle savedInstanceState) {
        if ((null != savedInstanceState) && savedInstanceState.containsKey("com.sytanix.state.camera.image_filename")) {
            imageFile = new File(savedInstanceState.getString("com.sytanix.state.camera.image_filename"));
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Handling for image capture starting photo capture (implemented in ensureCameraReady()),
    // returning from the camera (handled in onActivityResult()) and handling
    // the results (processCapturedImage() / sendReceipt()).
    // In case of errors/user cancels things are rolled back (resetImageFile() helper).

    private static final int IMAGE_CAPTURE = 1;

    /**
     * Request codes that onActivityResult dispatches on; any other code finishes the activity.
     */
    private static final int PREVIEW_IMAGE = 4;

    /**
     * Boolean extra read from the preview's result data; true means the user wants another photo.
     */
    private static final String ACTION_IMAGE_RETAKE = "extra_retake_image";

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without the write storage permission, every result closes the activity, whatever its
        // request code.
        if (permissionManager.askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == IPermissionManager.PERMISSION_GRANT_YES) {
            switch (requestCode) {
                case IMAGE_CAPTURE:
                    if (resultCode == RESULT_OK) {
                        // An OK result with no imageFile is ignored and the activity stays open.
                        if (imageFile != null) {
                            processCapturedImage();
                        }
                    } else {
                        finish();
                    }
                    break;
                case PREVIEW_IMAGE:
                    if (resultCode == RESULT_OK) {
                        final Boolean retake = data.getBooleanExtra(ACTION_IMAGE_RETAKE, false);
                        // A retake request and a cancelled preview both drop the file and start a
                        // new capture.
                        if (retake) {
                            resetImageFile();
                        } else {
                            sendReceipt();
                        }
                    } else {
                        resetImageFile();
                    }
                    break;
                default:
                    finish();
                    break;
            }
        } else {
            finish();
        }
    }

    protected void processCapturedImage() {
        Uri imageFileUri = Uri.fromFile(imageFile);
        // Runs deleteGalleryImage on a background thread, so the blur check below does not wait
        // for it.
        @SuppressLint("StaticFieldLeak") AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                galleryImagesDataService.deleteGalleryImage(imageFile);
                return null;
            }
        };
        task.execute();

        String filename = imageFile.getAbsolutePath();
        BlurInfo blurInfo = new BlurInfo(qualityAssessment.assess(filename));
        // A blurred image opens PreviewImageActivity with the file URI; a sharp one is sent at
        // once.
        if (blurInfo.isBlurred()) {
            navigationService.startActivityWithUri(this, PreviewImageActivity.class, imageFileUri);
        } else {
            sendReceipt();
        }

        // The finish() inside sendReceipt only schedules closing, so the gallery scan and the
        // permission revoke below still run.
        saveToGallery();

        Uri imageUri = fileProvider.getUriForActivityResult(imageFile);
        // Revokes permissions for the file's URI once the image has been handled.
        fileProvider.revokeUriPermissions(imageUri);
    }

    /**
     * Rolling back taking photo.
     */
    private void resetImageFile() {
        // Clearing the field first is required, because ensureCameraReady starts a capture only
        // when imageFile is null.
        imageFile = null;
        ensureCameraReady();
    }

    /**
     * Ensures camera is supported on the device and launched to take a photo.
     */
    protected final void ensureCameraReady() {
        // A missing permission shows the warning and returns without finishing; a later
        // PermissionChangedEvent with the camera granted calls this method again.
        if (IPermissionManager.PERMISSION_GRANT_YES != permissionManager.askForPermission(Manifest.permission.CAMERA)) {
            // inform the user that the camera permission was not granted
            cameraNoPermissionRecoveryPathText.setVisibility(View.VISIBLE);
            cameraNoPermissionWarningText.setVisibility(View.VISIBLE);
            String cameraStr = getString(R.string.camera);
            String warningStr = getString(R.string.enable_permission_msg, cameraStr);
            cameraNoPermissionWarningText.setText(warningStr);
            return;
        }

        // When navigationService reports that no capture is available, a toast is shown and the
        // activity closes.
        if (!navigationService.isImageCaptureAvailable()) {
            Toast.makeText(this, R.string.camera_unavailable_msg, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // A non-null imageFile means a capture is already under way or was restored, so nothing is
        // launched again, for example on the onResume after the camera returns.
        if (imageFile == null) {
            // With save-in-gallery on, the file goes into the public pictures directory under a
            // generated name; otherwise imageToFileSaver creates it.
            imageFile = userDataService.isSaveInGallery() ?
                    ImageToFileSaver.resolveFile(ImageToFileSaver.generateFileName(),
                            ImageToFileSaver.getPublicPicturesDirectory()) :
                    imageToFileSaver.createImageFile();
            // No file could be made: OK retries this whole method and Cancel closes the activity,
            // and because the dialog is not cancelable, back or an outside touch cannot dismiss
            // it.
            if (imageFile == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.storage_error_msg));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ensureCameraReady();
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.show();

            } else {
                // Start the camera activity; the result is handled in onActivityResult()
                NavigationService.captureImageTo(this, fileProvider.getUriForActivityResult(imageFile));
            }
        }
    }

    @Override
    public void finish() {
        Intent launchIntent = getIntent();
        // Activities started with no intent, or with either of the two launch extras checked here,
        // open the splash screen before closing.
        boolean returnToSplash = (launchIntent == null)
                || launchIntent.getBooleanExtra("com.sytanix.extra.widget.camera", false)
                || launchIntent.getBooleanExtra("com.sytanix.extra.amex.camera", false);
        if (returnToSplash) {
            navigationService.openSplash();
        }
        super.finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Handling for taking a photo by the user

    /**
     * Stores the captured receipt image and closes the activity.
     */
    public final void sendReceipt() {
        // -1 is the default when no expense id extra is given; a real id has its expense marked
        // QUEUED_FOR_DELETE before the new image is stored.
        long expenseId = getIntent().getLongExtra("com.sytanix.extra.expenseId", -1);
        if (expenseId != -1) {
            expensesDataService.setParsingStatusForIds(Collections.singletonList(expenseId), ExpenseParseCode.QUEUED_FOR_DELETE);
        }

        // With no imageFile nothing is stored and the activity just closes.
        if (imageFile != null) {
            Ln.d("*** sendReceipt: " + imageFile.getName());
            storage.storeUnchecked(Uri.fromFile(imageFile));
        }
        finish();
    }

    protected final void saveToGallery() {
        // Expects imageFile to be set; the media scan runs only when the save-in-gallery setting
        // is on.
        if (userDataService.isSaveInGallery()) {
            GalleryImagesDataService.scanMediaFile(this, Uri.fromFile(imageFile));
        }
    }

    public void onEventMainThread(final PermissionChangedEvent ev) {
        if (Manifest.permission.CAMERA.contentEquals(ev.getPermission())) {
            // Only a camera grant matters here; denials and other permissions are ignored.
            if (ev.getPermissionGranted() == PackageManager.PERMISSION_GRANTED) {
                ensureCameraReady();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Pairs names and results by index and stops at the shorter array; for example, [CAMERA,
        // WRITE_EXTERNAL_STORAGE] with [0, -1] posts a granted camera event and a denied storage
        // one. The request code is ignored.
        Iterator<String> pit = Arrays.asList(permissions).iterator();
        Iterator<Integer> git = Ints.asList(grantResults).iterator();

        while (pit.hasNext() && git.hasNext()) {
            String permission = pit.next();
            Integer permissionGranted = git.next();
            EventBusHelper.post(new PermissionChangedEvent(permission, permissionGranted));
        }
    }

}

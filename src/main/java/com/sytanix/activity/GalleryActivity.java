/*
 * Opens the image picker at most once per instance, resolves the chosen content URI and finishes
 * as soon as the picker result arrives. The galleryAlreadyCalled flag is saved in and restored
 * from the instance state, so onResume, which runs again after the picker closes or after
 * recreation, does not reopen the picker. When the launching intent sets the forResult extra, the
 * resolved URI is returned as a string extra; otherwise it goes to image storage.
 */
package com.sytanix.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.sytanix.R;
import com.sytanix.dataservices.ImagesStorage;
import com.sytanix.dataservices.os.GalleryImagesDataService;
import com.sytanix.metrics.Metrics;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.util.IPermissionManager;

import javax.inject.Inject;

import roboguice.activity.RoboActivity;

/**
 * Throwaway Activity, used to start the image picker
 * and load whatever was selected in the in-app storage.
 */
public class GalleryActivity extends RoboActivity {

    @Inject
    GalleryImagesDataService galleryImagesDataService;

    @Inject
    ImagesStorage storage;

    @Inject
    IPermissionManager permissionManager;

    @Inject
    Metrics metrics;

    @Inject
    NavigationService navigationService;

    /**
     * Bundle key that carries galleryAlreadyCalled across recreation.
     */
    private static final String GALLERY_ACTIVITY_LIFECYCLE_KEY = "GALLERY_ALREADY_CALLED";

    boolean galleryAlreadyCalled;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        restoreGalleryState(savedState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(GALLERY_ACTIVITY_LIFECYCLE_KEY, galleryAlreadyCalled);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreGalleryState(savedInstanceState);
    }

    private void restoreGalleryState(Bundle savedInstanceState) {
        // A null bundle or a missing key leaves the flag as it is, so a fresh start keeps false.
        if (savedInstanceState != null && savedInstanceState.containsKey(GALLERY_ACTIVITY_LIFECYCLE_KEY)) {
            galleryAlreadyCalled = savedInstanceState.getBoolean(GALLERY_ACTIVITY_LIFECYCLE_KEY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!this.galleryAlreadyCalled) {
            // The flag is set before the availability check, so a missing picker finishes the
            // activity without retrying on a later resume.
            this.galleryAlreadyCalled = true;
            if (!navigationService.isImagePickerAvailable()) {
                Toast.makeText(this, R.string.gallery_unavailable_msg, Toast.LENGTH_LONG).show();
                finish();
            } else {
                NavigationService.pickImage(this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without storage write permission the picked data is ignored and the result is cancelled.
        if (permissionManager.askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == IPermissionManager.PERMISSION_GRANT_YES) {
            if (resultCode == RESULT_OK && requestCode == 3 && data != null && data.getData() != null) {
                Uri uri = galleryImagesDataService.resolveFileUri(data.getData());
                if (getIntent().getBooleanExtra("com.sytanix.extra.forResult", false)) {
                    Intent result = new Intent();
                    // A URI the data service cannot resolve is reported to the caller as a cancel
                    // with an empty intent.
                    if (uri == null) {
                        setResult(RESULT_CANCELED, result);
                    }
                    else {
                        result.putExtra("extra_image_url", uri.toString());
                        setResult(RESULT_OK, result);
                    }
                }
                else {
                    if (uri != null) {
                        storage.store(galleryImagesDataService.resolveFileUri(data.getData()));
                    }
                }
            } else {
                setResult(RESULT_CANCELED, new Intent());
            }
        } else {
            setResult(RESULT_CANCELED, new Intent());
        }
        // Every path through the result handler finishes the activity.
        finish();
    }
}

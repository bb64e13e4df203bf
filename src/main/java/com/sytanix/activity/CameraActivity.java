/*
 * Replaces the captured image handling for users flagged as Ebunsho, running a check by
 * EBunshoComplianceChecker before the blur rule; other users get the base handling.
 */
package com.sytanix.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;

import com.sytanix.R;
import com.sytanix.json.BlurInfo;
import com.sytanix.util.EBunshoComplianceChecker;

import javax.inject.Inject;

import roboguice.inject.ContentView;

/**
 * Activity that takes care of camera usage and EBunsho usages.
 */
@ContentView(R.layout.activity_camera)
public class CameraActivity extends BaseCameraActivity {

    @Inject
    EBunshoComplianceChecker checker;
    
    @Override
    protected void processCapturedImage() {
        boolean isEbunshoUser = userDataService.isEbunshoUser();
        if (isEbunshoUser) {
            Uri imageFileUri = Uri.fromFile(imageFile);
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
            // An image the checker accepts always opens the image preview, with the blur result
            // passed along; a rejected image falls back to the base rule, where a blurred one
            // opens PreviewImageActivity and a sharp one is sent at once.
            if (checker.canUploadImage(imageFileUri)) {
                navigationService.openImagePreview(this, imageFileUri, blurInfo.isBlurred());
            } else if (blurInfo.isBlurred()) {
                navigationService.startActivityWithUri(this, PreviewImageActivity.class, imageFileUri);
            } else {
                sendReceipt();
            }
            // Runs even after sendReceipt has called finish(), since finish() only schedules
            // closing.
            saveToGallery();
        } else {
            super.processCapturedImage();
        }
    }

}

/*
 * Hands the captured file URI back to the caller as a result instead of checking blur or storing a
 * receipt, then scans it if enabled and closes.
 */
package com.sytanix.activity;

import android.content.Intent;
import android.net.Uri;

/**
 * Activity that returns camera result.
 */
public class CameraResultActivity extends CameraActivity {

    @Override
    protected final void processCapturedImage() {
        Intent resultIntent = new Intent();

        String imageUrl = Uri.fromFile(imageFile).toString();
        resultIntent.putExtra("extra_image_url", imageUrl);
        setResult(RESULT_OK, resultIntent);

        saveToGallery();
        finish();
    }

}

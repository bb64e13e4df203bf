/*
 * Scores an image file for sharpness through the native blurinfo library and wraps the score in a
 * DetectionResult.
 */
package com.dranetra.receipt.detection.nativemath;

import android.util.Log;

import com.dranetra.receipt.detection.result.DetectionResult;

public class QualityAssessment {

    private static final String TAG = "QualityAssessment";

    static {
        Log.i (TAG, "customcamera 10/01/2015 20:00:58 +0200 865bf5a-dirty");
 
        try {
            System.loadLibrary("blurinfo");
            Log.i(TAG, "Loaded JNI library");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native library: " + e.getMessage());
        }
   	}

    public final DetectionResult assess (final String fileName) {
        double quality = this.nGetImageQuality(fileName);
        // Scores at or below 0.0035 count as blurry, so 0.002 is blurry and 0.01 is not.
        return new DetectionResult(quality, quality <= 0.0035 ? true : false, "CustomLaplacian");
    }

    private native double nGetImageQuality(final String fileName);
}

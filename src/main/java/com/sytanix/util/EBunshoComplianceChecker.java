/*
 * Decides whether an image may be uploaded by combining a user-level flag from UserDataService
 * with a pixel-count limit read from the image file's header. The constructor stores
 * CameraInfoDataService, but canUploadImage does not consult it.
 */
package com.sytanix.util;

import android.graphics.BitmapFactory;
import android.net.Uri;

import com.sytanix.dataservices.CameraInfoDataService;
import com.sytanix.dataservices.prefs.UserDataService;

import java.io.File;

import javax.inject.Inject;

public class EBunshoComplianceChecker {

    public UserDataService userDataService;
    public CameraInfoDataService cameraInfoDataService;

    @Inject
    public EBunshoComplianceChecker(UserDataService userDataService, CameraInfoDataService cameraInfoDataService) {
        this.userDataService = userDataService;
        this.cameraInfoDataService = cameraInfoDataService;
    }

    public final boolean canUploadImage(Uri imageUri) {
        boolean canUpload = true;

        boolean isImageOverMaxSize = false;
        if (imageUri != null) {
            File imageFile = new File(imageUri.getPath());
            String imagePath = imageFile.getAbsolutePath();
            boolean mightNeedResize = false;
            if (imagePath != null) {
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // With inJustDecodeBounds, decodeFile reads only the width and height, so the size
                // is known without loading the pixels into memory.
                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, bitmapOptions);
                int w = bitmapOptions.outWidth;
                int h = bitmapOptions.outHeight;
                // More than five million pixels counts as over the limit: 2500 x 2000 = 5,000,000
                // passes, while 2600 x 2000 = 5,200,000 fails.
                if (w * h > 5000000) {
                    mightNeedResize = true;
                }
            }
            if (mightNeedResize) {
                isImageOverMaxSize = true;
            }
        }

        // A null Uri skips the size check, so the result then depends only on isEbunshoUser(). A
        // non-Ebunsho user is refused whatever the image size.
        if (!userDataService.isEbunshoUser() || isImageOverMaxSize) {
            canUpload = false;
        }

        return canUpload;
    }
}

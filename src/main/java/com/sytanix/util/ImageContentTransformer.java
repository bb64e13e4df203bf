/*
 * Prepares an expense's stored local image for upload: it resizes the image, Base64-encodes the
 * bytes and attaches them to an ExpenseImageRequest with a mime type, order 1 and blur info. Blur
 * is scored by QualityAssessment on the local path, with a fixed fallback when scoring fails. The
 * image is looked up in ImageMappingDataService by expense id. A static helper deletes local image
 * files by path.
 */
package com.sytanix.util;

import android.net.Uri;
import android.util.Base64;

import com.dranetra.receipt.detection.nativemath.QualityAssessment;
import com.sytanix.api.ResizeFailedException;
import com.sytanix.dataservices.json.ImageMappingDataService;
import com.sytanix.json.BlurInfo;
import com.sytanix.json.ExpenseImageRequest;
import com.sytanix.model.Expense;
import com.sytanix.model.LocalExpenseImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Set;

import javax.inject.Inject;

import roboguice.util.Ln;
import roboguice.util.Strings;

public class ImageContentTransformer {

    @Inject
    public ImageResizer imagesResizer;

    @Inject
    ImageMappingDataService images;

    @Inject QualityAssessment qualityAssessment;

    public final boolean attachImage(ExpenseImageRequest request, Expense expense) throws ResizeFailedException {
        // When no image is mapped to the expense there is nothing to attach, and the method
        // returns false.
        LocalExpenseImage image = images.getImage(expense.getId());
        if (image != null) {
            String imageLocalUri = image.getImageLocalUri();
            try {
                // A null local URI skips resizing and uses a default ResizedImage instead.
                ImageResizer.ResizedImage resizedImage = imageLocalUri == null
                        ? new ImageResizer.ResizedImage()
                        : imagesResizer.readResizedImage(Uri.parse(imageLocalUri));

                // Image data is set only when bytes and a non-empty mime type are both present.
                // Otherwise the request is left unchanged.
                if (resizedImage != null && resizedImage.imageBytes != null && Strings.notEmpty(
                        resizedImage.mimeType)) {
                    ExpenseImageRequest.ImageData firstAndOnlyImageData = new ExpenseImageRequest.ImageData();
                    firstAndOnlyImageData.setMimeType(resizedImage.mimeType);
                    firstAndOnlyImageData.setImageOrder(1);
                    firstAndOnlyImageData.setBlurInfo(calculateBlurInfo(imageLocalUri));
                    firstAndOnlyImageData.setContent(Base64.encodeToString(resizedImage.imageBytes,
                            Base64.DEFAULT));

                    request.setImageData(firstAndOnlyImageData);
                }

                // An invalid payload is only logged, and the method still returns true.
                if (!request.isValidPayload()) {
                    Ln.e("Non uploadable image " + imageLocalUri);
                }
                return true;

            } catch (Throwable t) {
                Ln.e(t, "Could not attach image %s", imageLocalUri);
                throw new ResizeFailedException(t);
            }
        }
        return false;
    }

    /**
     * Creates blur info holder from image.
     */
    public final BlurInfo calculateBlurInfo(String imageInLocalUri) {
        if (imageInLocalUri != null) {
            try {
                return new BlurInfo(qualityAssessment.assess(imageInLocalUri));
            } catch (Throwable e) {
                Ln.e(e, "Could not calculate blur info %s", imageInLocalUri);
            }
        }
        // Reached for a null path and after any failure during assessment, so callers always
        // receive a BlurInfo.
        return new BlurInfo(1.000000013351432e-10, false, "OutOfMemory");
    }

    /**
     * Deletes the given local image files.
     */
    public static boolean deleteImages(Set<String> expenseImagesUris) throws Exception {
        for (String localImageUri : expenseImagesUris) {
            try {
                // Each entry is used as a plain file path, not parsed as a URI.
                File f = new File(localImageUri);
                if (f.exists()) {
                    // The result of delete() is not checked, so a file that cannot be deleted does
                    // not stop the loop. Only a thrown error stops it, at that file.
                    f.delete();
                }
            } catch (Throwable e) {
                Ln.e(e, "Could not delete image %s", localImageUri);
                // The original error is passed on as a FileNotFoundException that carries only its
                // text.
                throw new FileNotFoundException(e.toString());
            }
        }
        // Returns true whenever no exception was thrown, including for an empty set.
        return true;
    }


}

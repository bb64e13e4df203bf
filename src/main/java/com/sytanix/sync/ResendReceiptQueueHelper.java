/*
 * For expenses queued for resend, gets a local copy of the receipt image, hands it to
 * ImagesStorage, and moves the expense to the delete queue. SyncAdapter runs
 * DeleteReceiptQueueHelper right after this helper, so the expense is picked up in the same pass.
 * The image comes from the mapped local file when one exists. Otherwise it is loaded through the
 * image loader by deep link and saved to a file first. The base class stores checked exceptions on
 * the expense.
 */
package com.sytanix.sync;

import android.graphics.Bitmap;
import android.net.Uri;

import com.sytanix.api.ApiClientException;
import com.sytanix.config.UniversalImageLoaderProvider;
import com.sytanix.dataservices.ImageToFileSaver;
import com.sytanix.dataservices.ImagesStorage;
import com.sytanix.dataservices.json.ImageMappingDataService;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.model.LocalExpenseImage;
import com.sytanix.util.DeepLinkUtil;

import java.io.IOException;

import javax.inject.Inject;

public class ResendReceiptQueueHelper extends ReceiptQueueHelperWithFeedback {
    @Inject
    ImagesStorage imagesHelper;

    @Inject
    UniversalImageLoaderProvider imageLoaderProvider;

    @Inject
    ImageToFileSaver imageToFileSaver;

    @Inject
    DeepLinkUtil idTransformerForUIL;

    @Inject
    ImageMappingDataService imagesStore;

    @Override
    protected final ExpenseParseCode getQueuedParseCode() {
        return ExpenseParseCode.QUEUED_FOR_RESEND;
    }

    @Override
    protected final Expense syncExpense(final Expense expense)
        throws IOException, ApiClientException, CloneNotSupportedException {

        // without a local file, ask UIL for the Bitmap, then save it locally
        Uri imageLocalURI;
        // A missing mapping and a mapping whose URI is not a local file both take the download
        // path below.
        LocalExpenseImage localExpenseImage = imagesStore.getImage(expense.getId());
        if (localExpenseImage != null && localExpenseImage.isLocalFileUri()) {
            imageLocalURI = Uri.parse(localExpenseImage.getImageLocalUri());
        } else {
            // This blocks the sync thread until the bitmap is loaded; the null arguments leave the
            // loader's defaults in place.
            Bitmap fetchedBitmap = imageLoaderProvider.get()
                .loadImageSync(DeepLinkUtil.toDeepLink(expense.getId()), null, null);
            imageLocalURI = imageToFileSaver.saveBitmap(fetchedBitmap, expense.getId());
        }
        imagesHelper.store(imageLocalURI);
        // The status changes only after store returns. If any step above throws, the expense stays
        // queued for resend.
        expense.setParsingStatusCode(ExpenseParseCode.QUEUED_FOR_DELETE);
        return expense;
    }
}

package com.sytanix.dataservices;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.sytanix.dataservices.prefs.UserDataService;
import com.sytanix.dataservices.sql.ExpensesDataService;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseParseCode;
import com.sytanix.nativeui.NavigationService;
import com.sytanix.util.EBunshoComplianceChecker;
import com.sytanix.util.ExpenseGenerator;

import javax.inject.Inject;

import roboguice.util.Ln;

/**
 * Turns a local receipt image into a local expense queued for upload: the expense gets the
 * image's URI (and its image mapping), status QUEUED_FOR_UPLOAD, is saved, and a sync is
 * requested, which uploads it. The image file is used where it is; the uploader deletes it
 * afterwards only if it is one of the app's own copies.
 */
public class ImagesStorage {

    @Inject
    Context context;

    @Inject
    UserDataService userDataService;

    @Inject
    EBunshoComplianceChecker checker;

    @Inject
    ExpenseGenerator expenseGenerator;

    @Inject
    ExpensesDataService expensesDataService;

    @Inject
    NavigationService navigationService;

    /**
     * Like storeUnchecked, except that for an EBunsho user called from a screen, an image that
     * passes the compliance check is first shown in the EBunsho preview, whose accept button
     * stores it. This is the rule the camera applies to its own pictures.
     */
    public final void store(Uri imageUri) {
        if (imageUri != null && userDataService.isEbunshoUser() && context instanceof Activity
                && checker.canUploadImage(imageUri)) {
            navigationService.openImagePreview((Activity) context, imageUri, null);
            return;
        }
        storeUnchecked(imageUri);
    }

    /**
     * Queues the image for upload without any check. A null URI is ignored.
     */
    public final void storeUnchecked(Uri imageUri) {
        if (imageUri == null) {
            Ln.w("No image to store");
            return;
        }
        Expense expense = expenseGenerator.createExpense(imageUri.toString());
        // Saves the expense, refreshes the list and widgets and requests the sync that uploads it.
        expensesDataService.setParsingStatus(expense, ExpenseParseCode.QUEUED_FOR_UPLOAD);
    }
}

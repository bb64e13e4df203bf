/*
 * Creates new Expense objects for captured images and turns expenses into manual drafts. The
 * current time in milliseconds serves both as the expense id and as the key under which the image
 * is registered in ImageMappingDataService.
 */
package com.sytanix.util;

import com.sytanix.dataservices.json.ImageMappingDataService;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseItem;
import com.sytanix.model.ExpenseParseCode;

import javax.inject.Inject;

import org.joda.time.DateTime;

public class ExpenseGenerator {

    @Inject
    ImageMappingDataService images;

    public final Expense createExpense(String imageDataUrl) {
        long expenseId = currentTimeMillis();
        // The image mapping is recorded before the Expense object exists, keyed by the same id
        // that is set on the expense below.
        images.addImage(expenseId, imageDataUrl);

        Expense expense = new Expense();
        expense.setCreatedAt(nowDateTime());
        expense.setId(expenseId);
        expense.setImageDataUrl(imageDataUrl);
        expense.setTotalImageCount(1);
        return expense;
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static DateTime nowDateTime() {
        return DateTime.now();
    }

    /**
     * Changes and returns the same expense rather than a copy. Its new detail item carries the
     * expense's id.
     */
    public static Expense initManualDraft(Expense expense) {
        expense.setProcessingEngine(Expense.ENGINE_MANUAL);
        expense.setParsingStatusCode(ExpenseParseCode.MANUAL_DRAFT);
        ExpenseItem expenseItem = new ExpenseItem();
        expenseItem.setId(expense.getId());
        expense.setDetail(expenseItem);
        return expense;
    }
}

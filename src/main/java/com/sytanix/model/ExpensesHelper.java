/*
 * Decides which actions the expense screens may offer, summarises an expense's processing and
 * error state, passes expense ids through Android Bundles, builds date bounds for the receipt list
 * sections and rotates receipt images. Many enable checks combine flags on the expense with the
 * account-wide auto-CTE setting from accountInfoDataService, so the same expense can be editable
 * or exportable on one account and not on another. Error text goes from the chosen error code
 * through getSentenceForCode and a sentence splitter, which yields a title and a body. The
 * injected fields are used without null checks, so instances need to come from the injector.
 */
package com.sytanix.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.sytanix.R;
import com.sytanix.dataservices.sql.AccountInfoDataService;
import com.sytanix.metrics.Metrics;
import com.sytanix.util.NullSafeComparator;
import com.sytanix.util.StringHelper;
import com.sytanix.view.ExpenseDisplayStatus;
import com.sytanix.view.binders.ExpenseStatusMapper;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.joda.time.LocalDate;

import roboguice.util.Strings;

public class ExpensesHelper {
    /**
     * Sentinel for "no position"; it is negative so it cannot collide with a valid list index.
     */
    public static final int POSITION_NONE = -1;
    @Inject Context context;
    @Inject ExpenseStatusMapper expenseStatusMapper;
    @Inject AccountInfoDataService accountInfoDataService;

    /**
     * Keeps the iteration order and any duplicates, and an empty input gives an empty list. It
     * returns an ArrayList because that type can be put into a Bundle as a Serializable.
     */
    public ArrayList<Long> getExpenseIds(Collection<Expense> expenses) {
        ArrayList<Long> ids = new ArrayList<>();
        for (Expense expense : expenses) {
            ids.add(expense.getId());
        }
        return ids;
    }

    /**
     * All-or-nothing check: one expense that fails makes the whole selection fail. An empty list
     * gives true.
     */
    public Boolean shouldEnableExportOption(List<Expense> expenses) {
        for (Expense expense : expenses) {
            if (!shouldEnableExportOption(expense)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any-match check: one passing expense is enough. An empty list gives false, unlike the
     * all-or-nothing overload.
     */
    public Boolean shouldEnableExportAllOption(List<Expense> expenses) {
        for (Expense expense : expenses) {
            if (shouldEnableExportOption(expense)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A manual expense only needs to be exportable and not in the retake-error state. A scanned
     * one also needs auto-CTE off: an exportable scanned expense on an auto-CTE account gives
     * false.
     */
    public Boolean shouldEnableExportOption(Expense expense) {
        return expense.isExportable() && !expense.isRetakeErrorOption() &&
                (expense.isManualExpense() || !accountInfoDataService.isAutoCte());
    }

    /**
     * Offered only for scanned expenses that are writable and already have parsed detail, and only
     * when auto-CTE is off.
     */
    public Boolean shouldEnableEditOption(Expense expense) {
        return expense.isWritable() && (expense.getDetail() != null) &&
                !expense.isManualExpense() &&
                (!accountInfoDataService.isAutoCte());
    }

    /**
     * Unlike shouldEnableEditOption, a manual draft is editable whatever its writable flag or the
     * auto-CTE setting. Any other expense needs writable and auto-CTE off, and the retake-error
     * state blocks both cases.
     */
    public Boolean shouldEnableEdit(Expense expense) {
        return (!expense.isRetakeErrorOption()) && ((expense.getParsingStatusCode() == ExpenseParseCode.MANUAL_DRAFT) ||
                (expense.isWritable() && !accountInfoDataService.isAutoCte()));
    }

    /**
     * A null expense gives false instead of throwing.
     */
    public Boolean shouldEnableImageRotation(Expense expense) {
        return (null != expense) && expense.isImageRotationOption();
    }

    public Boolean shouldEnableDeleteOption(Expense expense) {
        return expense.isRemovable();
    }

    /**
     * Every expense must be removable; an empty list gives true.
     */
    public Boolean shouldEnableDeleteOption(List<Expense> expenses) {
        for (Expense expense : expenses) {
            if (!shouldEnableDeleteOption(expense)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when either expense or either detail is missing; otherwise it returns a map,
     * possibly empty, from a metrics label to the edited value of each changed field. The note is
     * read from the expense itself, and every other field from its detail. For example, if only
     * the vendor changed from "A" to "B", the map holds one entry, vendor label to "B".
     */
    public Map<Metrics.Label, String> getDifferences(Expense origExpense, Expense editedExpense) {
        Map<Metrics.Label, String> diffs = null;
        if (origExpense != null && editedExpense != null && origExpense.getDetail() != null && editedExpense.getDetail() != null) {
            diffs = new HashMap<>();
            ExpenseItem origExpenseDetail = origExpense.getDetail();
            ExpenseItem editedExpenseDetail = editedExpense.getDetail();
            if (!Strings.equals(origExpenseDetail.getDate(), editedExpenseDetail.getDate())) {
                diffs.put(Metrics.Label.EDITEXPENSE_SAVE_DATE_NAME, editedExpenseDetail.getDate());
            }

            if (!Strings.equals(origExpenseDetail.getVendor(), editedExpenseDetail.getVendor())) {
                diffs.put(Metrics.Label.EDITEXPENSE_SAVE_VENDOR_NAME, editedExpenseDetail.getVendor());
            }
            if (!Strings.equals(origExpenseDetail.getLocation(), editedExpenseDetail.getLocation())) {
                diffs.put(Metrics.Label.EDITEXPENSE_SAVE_LOCATION_NAME, editedExpenseDetail.getLocation());
            }

            if (!Strings.equals(origExpenseDetail.getExpenseTypeCode(), editedExpenseDetail.getExpenseTypeCode())) {
                diffs.put(Metrics.Label.EDITEXPENSE_SAVE_TYPE_CODE, editedExpenseDetail.getExpenseTypeCode());
            }

            if (!Strings.equals(origExpenseDetail.getCurrencyCode(), editedExpenseDetail.getCurrencyCode())) {
                diffs.put(Metrics.Label.EDITEXPENSE_SAVE_CURRENCY_NAME, editedExpenseDetail.getCurrencyCode());
            }

            if (!Strings.equals(origExpense.getNote(), editedExpense.getNote())) {
                diffs.put(Metrics.Label.EDITEXPENSE_SAVE_EDITNOTE_NAME, editedExpense.getNote());
            }

            // Amounts go through NullSafeComparator, so the check does not throw when either
            // amount is null.
            if (NullSafeComparator.compare(origExpenseDetail.getAmount(), editedExpenseDetail.getAmount()) != 0) {
                diffs.put(Metrics.Label.EDITEXPENSE_SAVE_AMOUNT_NAME, String.valueOf(editedExpenseDetail.getAmount()));
            }
        }
        return diffs;
    }

    public Boolean isEtaValid(Expense expense) {
        // Accepted values are -1 and anything above zero, so an ETA of 0 or of -2 is treated as
        // invalid.
        int eta = expense.getEta();
        return ((eta == -1) || (eta > 0));
    }

    public Boolean shouldDisplayEta(Expense expense) {
        // All three must hold: still analyzing, a usable ETA, and no error code set.
        return isAnalyzing(expense) && isEtaValid(expense) && !isAnyError(expense);
    }

    public boolean isAnalyzing(Expense expense) {
        // The status is detected by the title resource of the parse code, not by the code itself,
        // so any parse code sharing that title counts as analyzing.
        return expense.getParsingStatusCode().getResTitle() == R.string.analyzing_receipt_dots;
    }

    public Boolean isAnyError(Expense expense) {
        // Either error code differing from ERROR_CODE_NO_ERROR counts. Both codes are compared
        // with equals, so neither getter may return null.
        return !expense.getBackgroundOperationErrorResponseCode().equals(Expense.ERROR_CODE_NO_ERROR) ||
               !expense.getExpenseErrorCode().equals(Expense.ERROR_CODE_NO_ERROR);
    }

    public Boolean isExpenseStatusInError(Expense expense) {
        // Uses the static mapper; three of the mapped display states count as errors.
        ExpenseDisplayStatus expenseStateMapping = ExpenseStatusMapper.mapToExpenseState(expense);
        return expenseStateMapping.equals(ExpenseDisplayStatus.PERMANENT_ERROR) ||
               expenseStateMapping.equals(ExpenseDisplayStatus.RECOVERABLE_ERROR) ||
               expenseStateMapping.equals(ExpenseDisplayStatus.TEMPORARY_FAILURE);
    }

    public Bundle bundleExpenseIds(List<Expense> expenses) {
        Bundle bundle = new Bundle();
        // The same key string is used in bundleExpenseId and extractExpenseIds, so all three must
        // change together.
        bundle.putSerializable("com.sytanix.extra.expenseIds", getExpenseIds(expenses));
        return bundle;
    }

    public Bundle bundleExpenseId(long expenseId) {
        // A single id is wrapped in a list so readers handle one id or many the same way.
        ArrayList<Long> expenseIds = new ArrayList<>();
        expenseIds.add(expenseId);

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.sytanix.extra.expenseIds", expenseIds);
        return bundle;
    }

    public List<Long> extractExpenseIds(Bundle replyTo) {
        // Unchecked cast: the Bundle must hold an ArrayList of Long under this key. If the key is
        // absent, the Bundle lookup yields null.
        return (ArrayList<Long>) replyTo.getSerializable("com.sytanix.extra.expenseIds");
    }

    public String getExpenseErrorMessageTitle(Expense expense) {
        List<String> sentences = parseExpenseErrorMessage(expense);
        // The first sentence of the error message serves as the title, or null when there is no
        // message.
        return sentences.isEmpty() ? null : sentences.get(0);
    }

    public String getExpenseErrorMessageText(Expense expense) {
        List<String> sentences = parseExpenseErrorMessage(expense);
        // The second sentence is the body. Any further sentences are dropped, and a one-sentence
        // message has no body.
        return sentences.size() < 2 ? null : sentences.get(1);
    }

    public Integer getExpenseErrorMessageCode(Expense expense) {
        Integer errorCode;

        // A background operation error takes precedence when both flags are set; with neither flag
        // set, the result is the no-error code.
        if (expense.isHasBackgroundOperationError())
            errorCode = expense.getBackgroundOperationErrorResponseCode();
        else if (expense.isHasExpenseError())
            errorCode = expense.getExpenseErrorCode();
        else
            errorCode = Expense.ERROR_CODE_NO_ERROR;

        return errorCode;
    }

    /* An expense carries either a background operation error or an expense error;
     * the message for its code is split into sentences. */

    private List<String> parseExpenseErrorMessage(Expense expense) {
        int errorCode;

        // Same precedence as getExpenseErrorMessageCode: a background operation error first, then
        // an expense error.
        if (expense.isHasBackgroundOperationError())
            errorCode = expense.getBackgroundOperationErrorResponseCode();
        else if (expense.isHasExpenseError())
            errorCode = expense.getExpenseErrorCode();
        else
            errorCode = Expense.ERROR_CODE_NO_ERROR;

        final String errorMessage         = getSentenceForCode(errorCode);
        List<String> lines                = new ArrayList<>();

        // An empty message gives an empty list, and the title and text getters then return null.
        if (!TextUtils.isEmpty(errorMessage)) {
            // Uses the default locale's sentence rules. Each segment is trimmed, so "Try later.
            // Sorry." becomes "Try later." and "Sorry.".
            BreakIterator boundary = BreakIterator.getSentenceInstance();
            boundary.setText(errorMessage);
            int start = boundary.first();
            // Walks adjacent boundary pairs; each end becomes the next start until the iterator
            // reports DONE.
            for (int end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary.next()) {
                String line = errorMessage.substring(start, end).trim();
                lines.add(line);
            }
        }
        return lines;
    }

    private String getSentenceForCode(int errorCode) {
        String sentence;

        // Codes 990 to 996 all give the processing-delay text, and every other code gives the
        // generic unexpected-error text.
        switch (errorCode) {
            case 990:
            case 991:
                sentence = context.getString(R.string.expense_processing_delay);
                break;
            case 992:
            case 993:
                sentence = context.getString(R.string.expense_processing_delay);
                break;
            case 994:
            case 995:
            case 996:
                sentence = context.getString(R.string.expense_processing_delay);
                break;

            default:
                sentence = context.getString(R.string.sytanix_unexpected_error);
                break;
        }
        return sentence;
    }

    public boolean isCurrentlyBeingExportedOnServer(Expense expense) {
        // For a manual expense, the PARSED status alone marks a server export. A scanned expense
        // also needs the account to be on auto-CTE.
        if (expense.isManualExpense())
            return expense.getParsingStatusCode() == ExpenseParseCode.PARSED; // export in progress
        else
            return expense.getParsingStatusCode().equals(ExpenseParseCode.PARSED) && accountInfoDataService.isAutoCte();
    }

    public boolean shouldStartBannerCharsAnimation(Expense expense) {
        // Any one condition starts the animation: a temporary-failure error code, a visible ETA,
        // or an in-progress display state.
        return ExpenseStatusMapper.isTemporaryFailureCode(getExpenseErrorMessageCode(expense).intValue())
                || shouldDisplayEta(expense)
                || ExpenseStatusMapper.mapToExpenseState(expense) == ExpenseDisplayStatus.IN_PROGRESS;
    }

    public int[] getReceiptListSectionNameIds() {
        // Seven labels in the same order as the six dates from getReceiptListSections, so there is
        // one more label than there are dates.
        return new int[] {R.string.today, R.string.yesterday, R.string.this_week, R.string.last_week,
                          R.string.this_month, R.string.last_month, R.string.older_than_a_month};
    }

    public LocalDate[] getReceiptListSections() {
        // In Joda, getDayOfWeek runs from Monday = 1 to Sunday = 7 and getDayOfMonth starts at 1.
        // On a Wednesday the 13th, the week bound is 3 days back (the Sunday), the previous-week
        // bound is 10 days back, and the month bound is 13 days back (the last day of the previous
        // month). oldMonthsStart is day 1 of the month two months before today's month.
        LocalDate today = new LocalDate();

        int daysSinceWeekStart  = today.getDayOfWeek();
        int daysSinceMonthStart = today.getDayOfMonth();
        LocalDate shiftedMonth = today.minusMonths(2);
        LocalDate.Property dayProperty = shiftedMonth.dayOfMonth();
        int dayLimit = dayProperty.getMinimumValue();
        LocalDate oldMonthsStart = dayProperty.setCopy(dayLimit);
        LocalDate[] dateGroups = {today, today.minusDays(1), today.minusDays(daysSinceWeekStart), today.minusDays(daysSinceWeekStart + 7), today.minusDays(daysSinceMonthStart), oldMonthsStart};
        return dateGroups;
    }

    /**
     * Only the three EXIF rotate values turn the image. Any other value, including flips, leaves
     * the matrix as identity. Filtering is turned on so the rotated pixels are smoothed.
     */
    public Bitmap rotateImage(Bitmap receiptImage, int imageOrientation) {
        Matrix matrix = new Matrix();
        switch (imageOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
        }
        return Bitmap.createBitmap(receiptImage, 0, 0, receiptImage.getWidth(), receiptImage.getHeight(), matrix, true);
    }

    public boolean isImageRotationRequired(Expense expense, Integer rotatedImageOrientation) {
        // True only for a saved expense, with an id other than UNDEFINED_RECEIPT_ID, when a
        // non-null requested orientation differs from the stored one. A null stored orientation
        // counts as different: stored null and requested ROTATE_90 give true.
        if (expense != null && expense.getId() != Expense.UNDEFINED_RECEIPT_ID && rotatedImageOrientation != null) {
            if (rotatedImageOrientation.equals(expense.getImageOrientation()))
                return false;
            else
                return true;
        } else {
            return false;
        }
    }

    /**
     *  Returns the EXIF orientation turned a further 90 degrees.
     */
    public int rotate90More(Integer currentImageOrientation) {
        int rotatedImageOrientation;

        // Cycles NORMAL, 90, 180, 270, then back to NORMAL. Null and UNDEFINED both start at 90,
        // and any other EXIF value, such as a flip, becomes UNDEFINED. Null is tested first
        // because the later comparisons unbox the Integer.
        if (currentImageOrientation == null)
            rotatedImageOrientation = ExifInterface.ORIENTATION_ROTATE_90;
        else if (currentImageOrientation == ExifInterface.ORIENTATION_NORMAL || currentImageOrientation == ExifInterface.ORIENTATION_UNDEFINED)
            rotatedImageOrientation = ExifInterface.ORIENTATION_ROTATE_90;
        else if (currentImageOrientation == ExifInterface.ORIENTATION_ROTATE_90)
            rotatedImageOrientation = ExifInterface.ORIENTATION_ROTATE_180;
        else if (currentImageOrientation == ExifInterface.ORIENTATION_ROTATE_180)
            rotatedImageOrientation = ExifInterface.ORIENTATION_ROTATE_270;
        else if (currentImageOrientation == ExifInterface.ORIENTATION_ROTATE_270)
            rotatedImageOrientation = ExifInterface.ORIENTATION_NORMAL;
        else
            rotatedImageOrientation = ExifInterface.ORIENTATION_UNDEFINED;

        return rotatedImageOrientation;
    }

    public boolean hasExpenseImageOrientation(Expense expense) {
        return (expense != null && expense.getImageOrientation() != null);
    }

    public boolean isExpenseSuccessfullyAnalyzed(Expense expenseBeforeAnalysis, Expense expenseAfterAnalysis) {
        // Both must be non-null and have the same id, and the status must go from UNPARSED before
        // to PARSED after; any other transition gives false.
        return expenseBeforeAnalysis != null && expenseAfterAnalysis != null && (expenseBeforeAnalysis.getId() == expenseAfterAnalysis.getId()) &&
                                                                                 expenseBeforeAnalysis.getParsingStatusCode() == ExpenseParseCode.UNPARSED &&
                                                                                 expenseAfterAnalysis.getParsingStatusCode() == ExpenseParseCode.PARSED;
    }

    public LocalDate getExpenseDateOnReceipt(Expense selectedExpense) {
        // Null when there is no detail or the date is empty. Otherwise the string goes to Joda's
        // LocalDate constructor, which expects an ISO date and throws on anything else.
        return selectedExpense.getDetail() != null &&
               StringHelper.isNotNullOrEmpty(selectedExpense.getDetail().getDate()) ?
                (new LocalDate(selectedExpense.getDetail().getDate())) : null;
    }

    public Collection<Expense> getOnlineExpenses(List<Expense> expenses) {
        // Guava's filter returns a live view, not a copy: later changes to the list show through
        // it, and adding an offline expense to the view throws. Null entries are left out.
        return Collections2.filter(expenses, new Predicate<Expense>() {
            @Override
            public boolean apply(@Nullable Expense expense) {
                return (expense != null) && !expense.isOfflineReceipt();
            }
        });
    }
}

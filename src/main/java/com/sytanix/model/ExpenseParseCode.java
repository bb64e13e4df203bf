/*
 * Enumerates the processing states of an expense, each tied to a numeric code used in JSON, to a
 * fixed set of permission flags and to UI string resources. Custom Jackson serializer and
 * deserializer classes handle the JSON form, while fromValue maps raw codes back to constants and
 * falls back to OTHER for anything unknown. getList scans values() with a small predicate object
 * to build one list per flag, and each list is cached in a static field on first request. Other
 * helpers group states by hand, such as the read-only, exporting and local-only sets. The title
 * and message accessors substitute an empty-string resource when none was given.
 */
package com.sytanix.model;

import com.sytanix.R;
import com.sytanix.json.ExpenseParseCodeDeserializer;
import com.sytanix.json.ExpenseParseCodeSerializer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

@JsonSerialize(using = ExpenseParseCodeSerializer.class)
@JsonDeserialize(using = ExpenseParseCodeDeserializer.class)
public enum ExpenseParseCode {

    /*
     * Column 1: JSON Value
     * Column 2: isDeleteEnabled
     * Column 3: isWriteEnabled
     * Column 4: isExportEnabled
     * Column 5: isAddNoteEnabled
     * Column 6: isUnparsed
     * Column 7: res title
     * Column 8: res msg
     */

    UNPARSED(0, true, false, false, true, true, R.string.analyzing_receipt_dots, 0),
    PARSED(1, true, true, true, true, false, R.string.sytanix_expense_parsed_msg, 0),
    MULTIPLE_RECEIPTS(2, true, false, false, false, false, R.string.sytanix_expense_detail_mulitple, 0),
    UNREADABLE(3, true, false, false, false, false, R.string.expense_error_state, R.string.please_resubmit_photo),
    EXPIRED(4, true, false, false, false, false, R.string.expense_error_state, R.string.please_resubmit_photo),
    UPLOADED(5, true, false, false, true, true, R.string.analyzing_receipt_dots, 0),
    UPLOADED_BUT_NOT_QUEUED(6, true, false, false, true, true, R.string.analyzing_receipt_dots, 0),
    FAILED_UPLOAD_ATTEMPTS(7, true, false, false, false, true, R.string.analyzing_receipt_dots, 0),
    NOT_RECEIPT(8, true, false, false, false, false, R.string.sytanix_expense_detail_not_receipt, R.string.please_resubmit_photo),
    NO_IMAGE_FOUND(98, true, false, false, false, false, R.string.expense_error_state, R.string.please_resubmit_photo),
    OTHER(99, true, false, false, false, false, R.string.expense_error_state, R.string.please_resubmit_photo),
    ANALYZING_REMOTELY_PENDING(100, true, false, false, true, true, R.string.analyzing_receipt_dots, 0),
    QUEUED_FOR_UPLOAD(102, true, false, false, false, true, R.string.receipt_share_status_uploading, 0),
    QUEUED_FOR_EXPORT(103, true, false, false, false, true, R.string.waiting_for_export_dots, 0),
    QUEUED_FOR_DELETE(104, true, false, false, false, true, R.string.waiting_for_delete_dots, 0),
    QUEUED_FOR_MODIFY(105, true, false, false, false, true, R.string.saving_dots, 0),
    QUEUED_FOR_CREATION(106, true, false, false, false, false, R.string.creating_expense_dots, 0),
    /**
     * Differs from SUCCESS_VISIBLE only in the delete flag, so it is left out of getRemoveList.
     */
    SUCCESS_HIDDEN(107, false, false, false, false, true, R.string.sytanix_expense_detail_success, 0),
    INTERVENTION_NEEDED(108, true, true, false, false, true, R.string.sytanix_user_needed_msg, 0),
    PERMANENT_FAILURE(109, true, false, false, true, true, R.string.sytanix_expense_permanent_failure, 0),
    SUCCESS_VISIBLE(110, true, false, false, false, true, R.string.sytanix_expense_detail_success, 0),
    QUEUED_FOR_RESEND(111, true, false, false, false, true, R.string.preparing_to_resend, 0),
    UPLOAD_WITHOUT_IMAGE(112, true, false, false, false, false, R.string.expense_error_state, R.string.please_resubmit_photo),
    /**
     * EXPORTED and DEFAULT have every flag false and no resources, so they appear in none of the
     * cached lists and their title and message accessors return the empty-string resource.
     */
    EXPORTED(1000, false, false, false, false, false, 0, 0),
    QUEUED_FOR_EXPORT_ON_SERVER(1001, true, false, false, false, true, R.string.waiting_for_export_dots, 0),
    QUEUED_FOR_MODIFY_AND_EXPORT(1002, true, false, false, false, true, R.string.waiting_for_export_dots, 0),
    /**
     * The only state with writing and exporting enabled but deleting disabled.
     */
    MANUAL_DRAFT(9999, false, true, true, true, true, 0, 0),
    DEFAULT(-1, false, false, false, false, false, 0, 0);
    
    /**
     * Marks a missing title or message; Android resource ids are never 0, so it cannot clash with
     * a real string.
     */
    public static final int NO_RESOURCE = 0;

    /**
     * Lazy caches for the get*List methods, where null means not yet built. Each cached list is a
     * plain ArrayList returned by reference, so a caller that modifies it changes what later
     * callers receive.
     */
    private static List<ExpenseParseCode> removeList = null;
    private static List<ExpenseParseCode> writeList = null;
    private static List<ExpenseParseCode> exportList = null;
    private static List<ExpenseParseCode> addNoteList = null;
    private static List<ExpenseParseCode> unparsedList = null;

    private int value;
    private boolean isDeleteEnabled = false;
    private boolean isWriteEnabled = false;
    private boolean isExportEnabled = false;
    private boolean isAddNoteEnabled = false;
    private boolean isUnparsed = false;
    private int resTitle;
    private int resMessage;

    /**
     * Arguments follow the column order in the table comment above; swapping two boolean positions
     * silently moves a state into a different list.
     */
    private ExpenseParseCode(int value, boolean isDeleteEnabled, boolean isWriteEnabled, boolean isExportEnabled,
                             boolean isAddNoteEnabled, boolean isUnparsed, int resTitle, int resMessage) {
        this.value = value;
        this.isDeleteEnabled = isDeleteEnabled;
        this.isWriteEnabled = isWriteEnabled;
        this.isExportEnabled = isExportEnabled;
        this.isAddNoteEnabled = isAddNoteEnabled;
        this.isUnparsed = isUnparsed;
        this.resTitle = resTitle;
        this.resMessage = resMessage;
    }

    /**
     * Parses the text as a decimal integer and delegates to fromValue(int). Text that is not a
     * number, including null, gives OTHER instead of an exception: "1" gives PARSED, "x" gives
     * OTHER and "55" gives OTHER.
     */
    @JsonCreator
    public static ExpenseParseCode fromValue(String codeValue) {
        ExpenseParseCode expenseParseCode;
        try {
            expenseParseCode = fromValue(Integer.parseInt(codeValue));
        } catch (NumberFormatException e) {
            expenseParseCode = OTHER;
        }
        return expenseParseCode;
    }

    /**
     * Linear scan in declaration order. An unknown code returns OTHER rather than null, so callers
     * never receive null but cannot tell an unknown code from a real 99.
     */
    @JsonCreator
    public static ExpenseParseCode fromValue(int codeValue) {
        for (ExpenseParseCode code : ExpenseParseCode.values()) {
            if (code.value == codeValue) {
                return code;
            }
        }
        return OTHER;
    }

    /**
     * Contains every state except SUCCESS_HIDDEN, EXPORTED, MANUAL_DRAFT and DEFAULT, in
     * declaration order.
     */
    public static List<ExpenseParseCode> getRemoveList() {
        if (removeList == null) {
            removeList = getList(new IsRemovedEnabled());
        }
        return removeList;
    }

    /**
     * Built once and holds PARSED, INTERVENTION_NEEDED and MANUAL_DRAFT.
     */
    public static List<ExpenseParseCode> getWriteList() {
        if (writeList == null) {
            writeList = getList(new IsWriteEnabled());
        }
        return writeList;
    }

    /**
     * Holds PARSED and MANUAL_DRAFT.
     */
    public static List<ExpenseParseCode> getExportList() {
        if (exportList == null) {
            exportList = getList(new IsExportEnabled());
        }
        return exportList;
    }

    /**
     * Holds UNPARSED, PARSED, UPLOADED, UPLOADED_BUT_NOT_QUEUED, ANALYZING_REMOTELY_PENDING,
     * PERMANENT_FAILURE and MANUAL_DRAFT.
     */
    public static List<ExpenseParseCode> getAddNoteList() {
        if (addNoteList == null) {
            addNoteList = getList(new IsAddNoteEnabled());
        }
        return addNoteList;
    }

    /**
     * The flag is set on the queued, uploading and analyzing states and also on SUCCESS_HIDDEN,
     * SUCCESS_VISIBLE, PERMANENT_FAILURE and MANUAL_DRAFT. It is not set on PARSED,
     * QUEUED_FOR_CREATION or error states such as UNREADABLE.
     */
    public static List<ExpenseParseCode> getUnparsedList() {
        if (unparsedList == null) {
            unparsedList = getList(new IsUnparsed());
        }
        return unparsedList;
    }

    /**
     * Builds a fresh list of every constant the predicate accepts, preserving declaration order.
     */
    private static List<ExpenseParseCode> getList(AttributeInterface interf) {
        List<ExpenseParseCode> result = new ArrayList<ExpenseParseCode>();
        for (ExpenseParseCode code : ExpenseParseCode.values()) {
            if (interf.isAttribute(code)) {
                result.add(code);
            }
        }
        return result;
    }

    /**
     * Predicate type that lets getList serve all five flags with a single loop.
     */
    private interface AttributeInterface {
        boolean isAttribute(ExpenseParseCode code);
    }

    private static class IsRemovedEnabled implements AttributeInterface {
        @Override
        public boolean isAttribute(ExpenseParseCode code) {
            return code.isDeleteEnabled();
        }
    }

    private static class IsWriteEnabled implements AttributeInterface {
        @Override
        public boolean isAttribute(ExpenseParseCode code) {
            return code.isWriteEnabled();
        }
    }

    private static class IsExportEnabled implements AttributeInterface {
        @Override
        public boolean isAttribute(ExpenseParseCode code) {
            return code.isExportEnabled();
        }
    }

    private static class IsAddNoteEnabled implements AttributeInterface {
        @Override
        public boolean isAttribute(ExpenseParseCode code) {
            return code.isAddNoteEnabled();
        }
    }

    private static class IsUnparsed implements AttributeInterface {
        @Override
        public boolean isAttribute(ExpenseParseCode code) {
            return code.isUnparsed();
        }
    }

    public final int value() {
        return value;
    }

    /**
     * Returns the numeric code, not the constant name; PARSED gives "1". Logs and string
     * concatenation therefore show numbers, and Enum.valueOf on this text throws.
     */
    @Override
    public final String toString() {
        return String.valueOf(value);
    }

    public final boolean isWriteEnabled() {
        return isWriteEnabled;
    }

    public final boolean isDeleteEnabled() {
        return isDeleteEnabled;
    }

    public final boolean isExportEnabled() {
        return isExportEnabled;
    }

    public final boolean isAddNoteEnabled() {
        return isAddNoteEnabled;
    }

    public final boolean isUnparsed() {
        return isUnparsed;
    }

    /**
     * Falls back to R.string.empty_string so the result can always be used for a string lookup;
     * hasTitle tells a real title apart from this fallback.
     */
    public final int getResTitle() {
        return resTitle == NO_RESOURCE ? R.string.empty_string : resTitle;
    }

    public final int getResMessage() {
        return resMessage == NO_RESOURCE ? R.string.empty_string : resMessage;
    }

    /**
     * True for EXPIRED, OTHER and NO_IMAGE_FOUND. Because fromValue maps unknown codes to OTHER,
     * those unknown codes also count here.
     */
    public final boolean isImageLostOnPlatform() {
        return EXPIRED.equals(this) || OTHER.equals(this) || NO_IMAGE_FOUND.equals(this);
    }

    /**
     * Hand-picked set that does not follow the isWriteEnabled flag; QUEUED_FOR_UPLOAD, for
     * example, has writing disabled yet is not read-only here.
     */
    public final boolean isReadOnly() {
        return equals(QUEUED_FOR_EXPORT)
                || equals(QUEUED_FOR_DELETE)
                || equals(QUEUED_FOR_MODIFY)
                || equals(QUEUED_FOR_CREATION)
                || equals(PERMANENT_FAILURE)
                || equals(EXPORTED)
                || equals(QUEUED_FOR_EXPORT_ON_SERVER)
                || equals(QUEUED_FOR_MODIFY_AND_EXPORT);
    }

    /**
     * Each of these three states is also read-only according to isReadOnly.
     */
    public final boolean isExporting() {
        return equals(QUEUED_FOR_EXPORT)
                || equals(QUEUED_FOR_EXPORT_ON_SERVER)
                || equals(QUEUED_FOR_MODIFY_AND_EXPORT);
    }

    /**
     * Of these three states, only QUEUED_FOR_CREATION is also read-only.
     */
    public final boolean isLocalOnly() {
        return equals(QUEUED_FOR_CREATION)
                || equals(QUEUED_FOR_UPLOAD) || equals(QUEUED_FOR_RESEND);
    }

    /**
     * Checks the stored id rather than the getResTitle fallback, so EXPORTED, MANUAL_DRAFT and
     * DEFAULT report false.
     */
    public final boolean hasTitle() {
        return resTitle != NO_RESOURCE;
    }

    public final boolean hasMessage() {
        return resMessage != NO_RESOURCE;
    }

    /**
     * A new array is built on each call, so callers may change it freely. SytanixLoader builds
     * its parse-code filters from these codes.
     */
    public static ExpenseParseCode[] getNotVisibleForTheUIParseCodes() {
        return new ExpenseParseCode[]{QUEUED_FOR_DELETE, ExpenseParseCode.SUCCESS_HIDDEN};
    }
}

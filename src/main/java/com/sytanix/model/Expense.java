/*
 * Models one expense receipt as it moves between server JSON, a local ORMLite table and Android
 * parcels, and derives from its parsing status which user actions and pending operations apply.
 * Jackson fills fields through the annotated setters, and the result then passes through
 * ExpenseDeserializeConverter. Many getters are ignored, so those values are read from JSON but
 * never written back. Most checks read getParsingStatusCode; manual and card-type checks read
 * processingEngine and ccType instead. Two ErrorResponse objects, created lazily by their setters,
 * hold the expense error and the background-operation error. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.sytanix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sytanix.R;
import com.sytanix.json.DateTimeDeserializer;
import com.sytanix.json.ExpenseDeserializeConverter;
import com.sytanix.util.NullSafeComparator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

/**
 * NON_NULL drops null fields when serializing, so an unset note or processing engine is simply
 * absent from the output JSON.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonDeserialize(converter = ExpenseDeserializeConverter.class)
@DatabaseTable
public class Expense implements Parcelable, Cloneable, Comparable<Expense> {
    public final static String DB_FIELD_NAME_BACKEND_ID = "backendId";
    public final static String DB_FIELD_NAME_LOCAL_ID = "localId";
    public final static String DB_FIELD_NAME_IMAGE_ORIENTATION = "imageOrientation";
    public final static String DB_FIELD_NAME_PARSING_STATUS_CODE = "parsingStatusCode";

    public static final int INVALID_LOCATION_ERROR = 199;

    public static final int CONCUR_OAUTH_EXPIRED_OR_REVOKED = 991;
    public static final int CONCUR_NOT_EXPENSE_USER = 992;
    public static final int CONCUR_TIMEOUT = 994;
    public static final int CONCUR_MAINTENANCE = 995;
    public static final int CONCUR_INVALID_ACCESS = 990;

    public static final int ERROR_CODE_NO_ERROR = -1;
    public static final int DEFAULT_ERROR_CODE = 99;

    public static final String ENGINE_MANUAL = "U";
    public static final String ENGINE_RUBICON = "R";

    /**
     * Both parcel paths go through the private Parcel constructor, which mirrors writeToParcel.
     */
    public static final Parcelable.Creator<Expense> CREATOR = new Parcelable.Creator<Expense>() {
        @Override
        public Expense createFromParcel(Parcel source) {
            return new Expense(source);
        }

        @Override
        public Expense[] newArray(int size) {
            return new Expense[size];
        }
    };

    /**
     * Sentinel id for an expense the backend has not assigned yet; the no-arg constructor starts
     * every new instance with it.
     */
    public static final long UNDEFINED_RECEIPT_ID = -1L;

    public static final int ALREADY_PROCESSED_EXPENSE_ETA = 0;
    /**
     * RUBICON_ERROR and RUBICON_LONGER_THAN_EXPECTED are matched against both error codes in
     * isResendErrorOption, and the latter also in isImageRotationOption.
     */
    public static final int RUBICON_ERROR = 999;
    public static final int RUBICON_OCR_NOT_ENABLED = 993;
    public static final int RUBICON_LONGER_THAN_EXPECTED = 996;
    static final String DB_FIELD_NAME_CC_TYPE = "ccType";
    static final String DB_FIELD_NAME_PROCESSING_ENGINE = "processingEngine";
    /**
     * Foreign row created and refreshed together with this one, with auto refresh nested at most
     * three levels deep; clone and copyFrom copy it rather than share it.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    @JsonIgnore
    private ExpenseItem detail;
    @DatabaseField(dataType = DataType.DATE_TIME)
    @JsonIgnore
    private DateTime createdAt;
    @DatabaseField(dataType = DataType.DATE_TIME)
    @JsonIgnore
    private DateTime sendToCteAt;
    /**
     * Stored as the enum's integer form and starts at DEFAULT, so status checks have a value
     * before any setter runs.
     */
    @DatabaseField(columnName = DB_FIELD_NAME_PARSING_STATUS_CODE, dataType = DataType.ENUM_INTEGER)
    @JsonIgnore
    private ExpenseParseCode parsingStatusCode = ExpenseParseCode.DEFAULT;
    @DatabaseField
    @JsonProperty("note")
    private String note;
    @DatabaseField(columnName = DB_FIELD_NAME_CC_TYPE)
    @JsonIgnore
    private String ccType;
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    @JsonIgnore
    private ErrorResponse expenseError;
    @DatabaseField
    @JsonIgnore
    private String imageDataUrl;
    @DatabaseField
    @JsonIgnore
    private int eta;
    @DatabaseField
    @JsonProperty("totalImageCount")
    private int totalImageCount;
    @DatabaseField
    @JsonIgnore
    private int totalImagesUploaded;
    @DatabaseField(columnName = DB_FIELD_NAME_PROCESSING_ENGINE)
    @JsonIgnore
    private String processingEngine;
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    @JsonIgnore
    private ErrorResponse backgroundOperationErrorResponse;
    /**
     * Nullable so that a missing local id is distinct from 0; parcels write a presence flag before
     * the value.
     */
    @DatabaseField(canBeNull = true, columnName = DB_FIELD_NAME_LOCAL_ID)
    @JsonIgnore
    private Long localId;
    /**
     * Primary key of the table, stored in the backendId column and mapped to the JSON key "id".
     */
    @DatabaseField(columnName = DB_FIELD_NAME_BACKEND_ID, id = true)
    @JsonProperty("id")
    private long id;
    @DatabaseField(canBeNull = true, columnName = DB_FIELD_NAME_IMAGE_ORIENTATION)
    @JsonIgnore
    private Integer imageOrientation;

    public Expense() {
        this.id = UNDEFINED_RECEIPT_ID;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, so a change on one side must be
     * mirrored on the other or every later value is misread. createdAt, sendToCteAt and both error
     * objects are not carried, so they are null after a round trip.
     */
    private Expense(Parcel in) {

        this.id = in.readLong();
        boolean localIdPresent = (in.readInt() != 0);
        if (localIdPresent) {
            this.localId = in.readLong();
        } else {
            this.localId = null;
        }
        this.note = in.readString();
        ccType = in.readString();
        imageDataUrl = in.readString();
        totalImageCount = in.readInt();
        totalImagesUploaded = in.readInt();

        int value = in.readInt();
        // -1 stands for a null status; any other value is an ordinal, so 2 becomes values()[2].
        this.parsingStatusCode = (value == -1) ? null : ExpenseParseCode.values()[value];
        eta = in.readInt();
        boolean orientationPresent = (in.readInt() != 0);
        if (orientationPresent) {
            this.imageOrientation = in.readInt();
        } else {
            this.imageOrientation = null;
        }
        boolean detailPresent = (in.readInt() != 0);
        if (detailPresent) {
            // ExpenseItem's class loader is passed so the nested parcelable can be instantiated.
            detail = in.readParcelable(ExpenseItem.class.getClassLoader());
        }
        boolean engineNamePresent = (in.readInt() != 0);
        if (engineNamePresent) {
            this.processingEngine = in.readString();
        }
    }

    /**
     * The JSON "error" object lands here; getExpenseError is ignored, so it is never written back.
     */
    @JsonProperty(value = "error")
    public void setExpenseError(ErrorResponse expenseError) {
        this.expenseError = expenseError;
    }

    @Override
    public Expense clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so both error objects stay shared with the
        // original; only detail is replaced by its own clone.
        Expense expense = (Expense) super.clone();
        if (detail != null) {
            expense.setDetail(detail.clone());
        }
        return expense;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long receiptId) {
        this.id = receiptId;
    }

    public ExpenseItem getDetail() {
        return detail;
    }

    public void setDetail(ExpenseItem detail) {
        this.detail = detail;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @JsonIgnore
    public String getCcType() {
        return ccType;
    }

    /**
     * Input-only property: the getter is ignored, so ccType comes in from JSON but is not emitted.
     * createdAt, sentToCteAt, imageDataUrl, totalImagesUploaded, parsingStatusCode and eta follow
     * the same pattern.
     */
    @JsonProperty("ccType")
    public void setCcType(String ccType) {
        this.ccType = ccType;
    }

    @JsonIgnore
    public DateTime getCreatedAt() {
        return createdAt;
    }

    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonProperty("createdAt")
    public void setCreatedAt(DateTime createdAt) {
        this.createdAt = createdAt;
    }

    @JsonIgnore
    public DateTime getSendToCteAt() {
        return sendToCteAt;
    }

    /**
     * The JSON key is sentToCteAt while the field and accessors say sendToCteAt.
     */
    @JsonProperty("sentToCteAt")
    @JsonDeserialize(using = DateTimeDeserializer.class)
    public void setSendToCteAt(DateTime sendToCteAt) {
        this.sendToCteAt = sendToCteAt;
    }

    @JsonIgnore
    public String getImageDataUrl() {
        return imageDataUrl;
    }

    @JsonProperty("imageDataUrl")
    public void setImageDataUrl(String imageDataUrl) {
        this.imageDataUrl = imageDataUrl;
    }

    public int getTotalImageCount() {
        return totalImageCount;
    }

    public void setTotalImageCount(int totalImageCount) {
        this.totalImageCount = totalImageCount;
    }

    @JsonIgnore
    public int getTotalImagesUploaded() {
        return totalImagesUploaded;
    }

    @JsonProperty("totalImagesUploaded")
    public void setTotalImagesUploaded(int totalImagesUploaded) {
        this.totalImagesUploaded = totalImagesUploaded;
    }

    /**
     * Adds val with no bounds check, so a negative val lowers the count.
     */
    public void incrementTotalImagesUploaded(int val) {
        totalImagesUploaded += val;
    }

    @JsonIgnore
    public ExpenseParseCode getParsingStatusCode() {
        return parsingStatusCode;
    }

    /**
     * A null status is stored as OTHER instead of null.
     */
    @JsonProperty("parsingStatusCode")
    public void setParsingStatusCode(ExpenseParseCode parsingStatusCode) {
        if (parsingStatusCode != null) {
            this.parsingStatusCode = parsingStatusCode;
        } else {
            this.parsingStatusCode = ExpenseParseCode.OTHER;
        }
    }

    @JsonIgnore
    public int getEta() {
        return eta;
    }

    @JsonProperty("eta")
    public void setEta(int eta) {
        this.eta = eta;
    }

    public String getProcessingEngine() {
        return processingEngine;
    }

    @JsonProperty("processingEngine")
    public void setProcessingEngine(String processingEngineName) {
        this.processingEngine = processingEngineName;
    }

    @JsonIgnore
    public Long getLocalId() {
        return localId;
    }

    @JsonIgnore
    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    //defaults to 1 when no orientation is stored
    @JsonIgnore
    public Integer getImageOrientation() {
        return imageOrientation == null ? 1 : imageOrientation;
    }

    @JsonIgnore
    public void setImageOrientation(Integer imageOrientation) {
        this.imageOrientation = imageOrientation;
    }

    @Override
    public int compareTo(Expense another) {
        // Orders by createdAt and uses id only to break ties between equal creation times.
        int dateCompared = NullSafeComparator.compare(this.createdAt, another.createdAt);
        return (dateCompared == 0 ? NullSafeComparator.compare(id, another.id) : dateCompared);
    }

    @JsonIgnore
    public boolean isReadOnly() {
        return getParsingStatusCode().isReadOnly();
    }

    @JsonIgnore
    public String getBackgroundOperationErrorResponseMessage() {
        // Falls back to the fixed text "Unknown error" when no background error object exists.
        return backgroundOperationErrorResponse == null
                ? "Unknown error"
                : backgroundOperationErrorResponse.getErrorMessage();
    }

    @JsonIgnore
    public void setBackgroundOperationErrorResponseMessage(String msg) {
        // Creates the error object on first use so a message can be set before any code is known.
        if (backgroundOperationErrorResponse == null) {
            backgroundOperationErrorResponse = new ErrorResponse();
        }
        backgroundOperationErrorResponse.setErrorMessage(msg);
    }

    @JsonIgnore
    public boolean isHasBackgroundOperationError() {
        // An error object counts only when its code differs from ErrorResponse.DEFAULT_ERROR_CODE,
        // so an object whose code is still that default reports no error.
        return backgroundOperationErrorResponse != null && !ErrorResponse.DEFAULT_ERROR_CODE.equals(backgroundOperationErrorResponse.getErrorCode());
    }

    @JsonIgnore
    public boolean isHasExpenseError() {
        return expenseError != null && !ErrorResponse.DEFAULT_ERROR_CODE.equals(expenseError.getErrorCode());
    }

    @JsonIgnore
    public Integer getBackgroundOperationErrorResponseCode() {
        // With no error object this returns ErrorResponse.DEFAULT_ERROR_CODE, so callers comparing
        // codes need no null check on the object.
        return backgroundOperationErrorResponse == null
                ? ErrorResponse.DEFAULT_ERROR_CODE
                : backgroundOperationErrorResponse.getErrorCode();
    }

    @JsonIgnore
    public void setBackgroundOperationErrorResponseCode(Integer code) {
        if (backgroundOperationErrorResponse == null) {
            backgroundOperationErrorResponse = new ErrorResponse();
        }
        backgroundOperationErrorResponse.setErrorCode(code);
    }

    @JsonIgnore
    public String getExpenseErrorMessage() {
        return expenseError == null
                ? "Unknown error"
                : expenseError.getErrorMessage();
    }

    @JsonIgnore
    public void setExpenseErrorMessage(String msg) {
        if (expenseError == null) {
            expenseError = new ErrorResponse();
        }
        expenseError.setErrorMessage(msg);
    }

    @JsonIgnore
    public Integer getExpenseErrorCode() {
        return expenseError == null
                ? ErrorResponse.DEFAULT_ERROR_CODE
                : expenseError.getErrorCode();
    }

    @JsonIgnore
    public void setExpenseErrorCode(Integer code) {
        if (expenseError == null) {
            expenseError = new ErrorResponse();
        }
        expenseError.setErrorCode(code);
    }
   
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each nullable value is written as a 0/1 presence flag, followed by the value only when
        // it is present. The status goes as its ordinal, or -1 for null.
        dest.writeLong(id);
        dest.writeInt(localId == null ? 0 : 1);
        if (localId != null) {
            dest.writeLong(localId);
        }
        dest.writeString(note);
        dest.writeString(ccType);
        dest.writeString(imageDataUrl);
        dest.writeInt(totalImageCount);
        dest.writeInt(totalImagesUploaded);
        dest.writeInt(this.parsingStatusCode == null ? -1 : this.parsingStatusCode.ordinal());
        dest.writeInt(eta);
        dest.writeInt(imageOrientation == null ? 0 : 1);
        if (imageOrientation != null) {
            dest.writeInt(imageOrientation);
        }
        dest.writeInt(detail == null ? 0 : 1);
        if (detail != null) {
            dest.writeParcelable(detail, 0);
        }
        dest.writeInt(processingEngine != null ? 1 : 0);
        if (processingEngine != null) {
            dest.writeString(processingEngine);
        }

    }

    /**
     * Compares every field except createdAt and sendToCteAt. Detail matches when both are null or
     * this detail is deeply equal to the other one. A null detail here against a non-null detail
     * there gives false.
     */
    public boolean isDeeplyEqual(Expense another) {
        if (another == null) {
            return false;
        }
        return (id == another.id)
                && (NullSafeComparator.compare(localId, another.localId) == 0)
                && (NullSafeComparator.compare(note, another.note) == 0)
                && (NullSafeComparator.compare(ccType, another.ccType) == 0)
                && (NullSafeComparator.compare(imageDataUrl, another.imageDataUrl) == 0)
                && (totalImageCount == another.totalImageCount)
                && (totalImagesUploaded == another.totalImagesUploaded)
                && (NullSafeComparator.compare(parsingStatusCode, another.parsingStatusCode) == 0)
                && (NullSafeComparator.compare(processingEngine, another.processingEngine) == 0)
                && (eta == another.eta)
                && (NullSafeComparator.compare(backgroundOperationErrorResponse, another.backgroundOperationErrorResponse) == 0)
                && (NullSafeComparator.compare(expenseError, another.expenseError) == 0)
                && (NullSafeComparator.compare(imageOrientation, another.imageOrientation) == 0)
                && ((getDetail() == null && another.getDetail() == null)
                || (getDetail() != null && getDetail().isDeeplyEqual(another.getDetail())));

    }

    /**
     * Copies values into this instance in place instead of replacing it. createdAt and sendToCteAt
     * keep their own values, and a null argument changes nothing.
     */
    public void copyFrom(Expense another) {
        if (another != null) {
            this.id = another.id;
            this.note = another.note;
            this.ccType = another.ccType;
            this.imageDataUrl = another.imageDataUrl;
            this.totalImageCount = another.totalImageCount;
            this.totalImagesUploaded = another.totalImagesUploaded;
            this.parsingStatusCode = another.parsingStatusCode;
            this.processingEngine = another.processingEngine;
            this.eta = another.eta;
            if (another.backgroundOperationErrorResponse != null) {
                // Copies into this expense's own error object, creating it when needed, so no
                // ErrorResponse instance is shared with another; a null source clears it.
                this.getBackgroundErrorInstance().copyFrom(another.backgroundOperationErrorResponse);
            } else {
                this.backgroundOperationErrorResponse = null;
            }
            if (another.expenseError != null) {
                this.getExpenseErrorInstance().copyFrom(another.expenseError);
            } else {
                this.expenseError = null;
            }
            // A null detail in another leaves this detail as it is; otherwise the copy goes into
            // the existing ExpenseItem or a new one.
            if (another.getDetail() != null) {
                if (this.getDetail() == null) {
                    this.setDetail(new ExpenseItem());
                }
                this.getDetail().copyFrom(another.getDetail());
            }
            // localId and imageOrientation are overwritten only by non-null values, so a local id
            // held here survives a copy from an expense that lacks one.
            if (another.localId != null) {
                this.localId = another.localId;
            }
            if (another.imageOrientation != null) {
                this.imageOrientation = another.imageOrientation;
            }
        }
    }

    /**
     * Creates and stores an empty ErrorResponse on first use; unlike
     * getBackgroundOperationErrorResponse, it never returns null.
     */
    @JsonIgnore
    public ErrorResponse getBackgroundErrorInstance() {
        if (backgroundOperationErrorResponse == null) {
            backgroundOperationErrorResponse = new ErrorResponse();
        }
        return backgroundOperationErrorResponse;
    }

    @JsonIgnore
    public ErrorResponse getExpenseErrorInstance() {
        if (expenseError == null) {
            expenseError = new ErrorResponse();
        }
        return expenseError;
    }

    @JsonIgnore
    public ErrorResponse getBackgroundOperationErrorResponse() {
        return backgroundOperationErrorResponse;
    }

    @JsonIgnore
    public ErrorResponse getExpenseError() {
        return expenseError;
    }

    @JsonIgnore
    public boolean isOfflineReceipt() {
        // Offline means waiting for upload or creation, or uploading without an image.
        return getParsingStatusCode().equals(ExpenseParseCode.QUEUED_FOR_UPLOAD) ||
                getParsingStatusCode().equals(ExpenseParseCode.QUEUED_FOR_CREATION) ||
                getParsingStatusCode().equals(ExpenseParseCode.UPLOAD_WITHOUT_IMAGE);
    }

    @JsonIgnore
    public boolean isMyStateOverrides(Expense theirExpense) {
        // True only when both error pairs compare equal and this expense is in one of the five
        // states accepted by isQueuedForOperation.
        boolean hasSameErrors = (NullSafeComparator.compare(theirExpense.getExpenseError(), this.getExpenseError()) == 0 &&
                NullSafeComparator.compare(theirExpense.getBackgroundOperationErrorResponse(), this.getBackgroundOperationErrorResponse()) == 0);
        return hasSameErrors && isQueuedForOperation();
    }

    @JsonIgnore
    public boolean isProcessed() {
        return ExpenseParseCode.PARSED == this.getParsingStatusCode() ||
                ExpenseParseCode.EXPORTED == this.getParsingStatusCode();
    }

    @JsonIgnore
    public boolean isExported() {
        return ExpenseParseCode.EXPORTED == this.getParsingStatusCode();
    }

    @JsonIgnore
    public boolean isManualExpense() {
        return ENGINE_MANUAL.equals(getProcessingEngine());
    }

    @JsonIgnore
    public boolean isRemovable() {
        return getParsingStatusCode().isDeleteEnabled();
    }

    @JsonIgnore
    public boolean isQueuedForDelete() {
        return getParsingStatusCode() == ExpenseParseCode.QUEUED_FOR_DELETE;
    }

    @JsonIgnore
    public boolean isQueuedForResend() {
        return getParsingStatusCode() == ExpenseParseCode.QUEUED_FOR_RESEND;
    }

    @JsonIgnore
    public boolean isWritable() {
        return getParsingStatusCode().isWriteEnabled();
    }

    @JsonIgnore
    public boolean isExportable() {
        return getParsingStatusCode().isExportEnabled();
    }

    /**
     * A true readOnly disables notes whatever the status allows.
     */
    @JsonIgnore
    public boolean isAddNoteEnabled(boolean readOnly) {
        return !readOnly && isAddNoteEnabled();
    }

    private boolean isAddNoteEnabled() {
        return getParsingStatusCode().isAddNoteEnabled();
    }

    @JsonIgnore
    public boolean isAmexCharge() {
        // Codes with no matching constant map to UNKNOWN, so only the AMEX code returns true.
        return ExpenseCCType.fromValue(getCcType()) == ExpenseCCType.AMEX;
    }

    @JsonIgnore
    public Boolean isPendingBackgroundOperation() {
        Boolean ret;
        switch (getParsingStatusCode()) {
            case QUEUED_FOR_UPLOAD:
            case QUEUED_FOR_RESEND:
            case QUEUED_FOR_EXPORT:
            case QUEUED_FOR_DELETE:
            case QUEUED_FOR_MODIFY:
            case QUEUED_FOR_CREATION:
            case SUCCESS_HIDDEN:
            case QUEUED_FOR_EXPORT_ON_SERVER:
            case QUEUED_FOR_MODIFY_AND_EXPORT:
                ret = true;
                break;
            default:
                ret = false;
        }
        return ret;
    }

    @JsonIgnore
    public Boolean isPendingVisibleOperation() {
        Boolean ret;
        switch (getParsingStatusCode()) {
            case QUEUED_FOR_UPLOAD:
            case QUEUED_FOR_RESEND:
            case QUEUED_FOR_EXPORT:
            case QUEUED_FOR_DELETE:
            case QUEUED_FOR_MODIFY:
            case QUEUED_FOR_CREATION:
            case QUEUED_FOR_EXPORT_ON_SERVER:
            case QUEUED_FOR_MODIFY_AND_EXPORT:
            case UNPARSED:
                ret = true;
                break;
            default:
                // A status outside the list still counts as pending when its title resource is
                // analyzing_receipt_dots.
                ret = getParsingStatusCode().getResTitle() == R.string.analyzing_receipt_dots;
        }
        return ret;
    }

    @JsonIgnore
    public boolean isRetakeErrorOption() {
        // Any expense or background error makes retake available; the status list is consulted
        // only when neither error is present.
        boolean ret = true;
        if (!(this.isHasBackgroundOperationError() || this.isHasExpenseError())) {
            ExpenseParseCode parsingStatusCode = this.getParsingStatusCode();
            ret = parsingStatusCode.equals(ExpenseParseCode.UNREADABLE)
                    || parsingStatusCode.equals(ExpenseParseCode.EXPIRED)
                    || parsingStatusCode.equals(ExpenseParseCode.NOT_RECEIPT)
                    || parsingStatusCode.equals(ExpenseParseCode.OTHER)
                    || parsingStatusCode.equals(ExpenseParseCode.NO_IMAGE_FOUND)
                    || parsingStatusCode.equals(ExpenseParseCode.UPLOAD_WITHOUT_IMAGE);
        }
        return ret;
    }

    @JsonIgnore
    public boolean isResendErrorOption() {
        ExpenseParseCode parsingStatusCode = this.getParsingStatusCode();
        // True for EXPIRED or OTHER status, or when either error code equals RUBICON_ERROR (999)
        // or RUBICON_LONGER_THAN_EXPECTED (996). For example, an expense error coded 996 on a
        // PARSED expense still offers resend.
        return parsingStatusCode.equals(ExpenseParseCode.EXPIRED) ||
                parsingStatusCode.equals(ExpenseParseCode.OTHER) ||
                (this.getExpenseErrorCode().equals(RUBICON_ERROR) ||
                        this.getBackgroundOperationErrorResponseCode().equals(RUBICON_ERROR)) ||
                (this.getExpenseErrorCode().equals(RUBICON_LONGER_THAN_EXPECTED) ||
                        this.getBackgroundOperationErrorResponseCode().equals(RUBICON_LONGER_THAN_EXPECTED));
    }

    @JsonIgnore
    public boolean isImageRotationOption() {
        ExpenseParseCode parsingStatusCode = this.getParsingStatusCode();
        // Rotation is refused while a visible operation is pending, during QUEUED_FOR_EXPORT, for
        // a parsed manual expense, and when either error code is 996.
        return !this.isPendingVisibleOperation() &&
                !parsingStatusCode.equals(ExpenseParseCode.QUEUED_FOR_EXPORT) &&
                !(this.isManualExpense() && parsingStatusCode.equals(ExpenseParseCode.PARSED)) &&
                !(this.getExpenseErrorCode().equals(RUBICON_LONGER_THAN_EXPECTED) ||
                        this.getBackgroundOperationErrorResponseCode().equals(RUBICON_LONGER_THAN_EXPECTED));
    }

    @JsonIgnore
    public boolean isQueuedForOperation() {
        ExpenseParseCode parsingStatusCode = this.getParsingStatusCode();
        // Covers modify, delete, export, resend and modify-and-export; upload and creation queues
        // are not included.
        return parsingStatusCode.equals(ExpenseParseCode.QUEUED_FOR_MODIFY) ||
                parsingStatusCode.equals(ExpenseParseCode.QUEUED_FOR_DELETE) ||
                parsingStatusCode.equals(ExpenseParseCode.QUEUED_FOR_EXPORT) ||
                parsingStatusCode.equals(ExpenseParseCode.QUEUED_FOR_RESEND) ||
                parsingStatusCode.equals(ExpenseParseCode.QUEUED_FOR_MODIFY_AND_EXPORT);
    }

}

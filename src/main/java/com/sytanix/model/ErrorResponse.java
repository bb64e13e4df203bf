/*
 * Models an error payload: JSON sets the code and message only through the annotated setters,
 * while the getters are ignored, and ORMLite stores both with a generated id. A code of -1 means
 * no error. Equality, ordering and hashing use the code and message but never the id.
 */
package com.sytanix.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * All fields of {@link ErrorResponse} are marked with {@link JsonIgnore} and {@link DatabaseField}.
 */
@DatabaseTable
public class ErrorResponse implements Comparable<ErrorResponse>{

    /**
     * Sentinel for "no error"; isError compares against it and copyFrom restores it.
     */
    public static final Integer DEFAULT_ERROR_CODE = -1;
    public static final String DEFAULT_ERROR_MESSAGE = "Unknown error";

    @JsonIgnore
    @DatabaseField(generatedId = true, columnName="id")
    private int id;

    @JsonIgnore
    @DatabaseField
    private String errorMessage = DEFAULT_ERROR_MESSAGE;

    @JsonIgnore
    @DatabaseField
    private Integer errorCode = DEFAULT_ERROR_CODE;

    @JsonIgnore
    public Integer getErrorCode() {
        return errorCode;
    }

    @JsonProperty("error_code")
    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    @JsonIgnore
    public String getErrorMessage() {
        return errorMessage;
    }

    @JsonProperty("error_message")
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @JsonIgnore
    public boolean isError() {
         // Uses Integer.equals so values compare by number, e.g. code 5 gives true and -1 gives
         // false.
         return !(this.errorCode.equals(DEFAULT_ERROR_CODE));
    }

    @Override
    public int compareTo(ErrorResponse another) {
        // Orders by code first, e.g. code 3 against 1 returns 2; messages are compared only when
        // codes match.
        return !this.errorCode.equals(another.errorCode) ? this.errorCode - another.errorCode : this.errorMessage.compareTo(another.errorMessage);
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof ErrorResponse) {
            ErrorResponse other = (ErrorResponse) o;
            // Equality goes through compareTo, so two rows with different ids but the same code
            // and message are equal.
            equals = compareTo(other) == 0;
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Equal responses share their code; the message may be null (a cleared background error).
        return errorCode.hashCode();
    }

    /**
     * A null source resets this object to the defaults, so isError becomes false; the id is never
     * copied.
     */
    public void copyFrom(ErrorResponse other) {
        if (other == null) {
            this.errorMessage = DEFAULT_ERROR_MESSAGE;
            this.errorCode = DEFAULT_ERROR_CODE;
        } else {
            this.errorMessage = other.errorMessage;
            this.errorCode = other.errorCode;
        }
    }
}

/*
 * Carries an expense id and a progress message; the fields have no setters, so they keep their
 * constructor values.
 */
package com.sytanix.service.events;

public class UploadProgressEvent {
    private long expenseId;
    private String message;

    public UploadProgressEvent(long id, String message)
    {
        this.expenseId = id;
        this.message = message;
    }

    public long getExpenseId() {
        return expenseId;
    }

    public String getMessage() {
        return message;
    }
}

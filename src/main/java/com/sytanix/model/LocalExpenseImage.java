/*
 * Pairs a locally stored receipt image's URI with an expiry time in epoch milliseconds. The
 * constructors set that time from the current clock plus a timeout, one year unless one is given.
 */
package com.sytanix.model;

import org.joda.time.DateTime;

public class LocalExpenseImage  {

    private String imageLocalUri;
    private long timestamp;

    /**
     * 365 days × 86,400,000 ms per day.
     */
    public static final long DEFAULT_EXPIRATION_TIMEOUT = 31536000000L;
    public static final long NEVER_HAPPENED_YET = -1;

    public LocalExpenseImage() {
        // The -1 timestamp lies before any current time, so isExpired is true for an image built
        // this way.
        imageLocalUri = null;
        timestamp = NEVER_HAPPENED_YET;
    }

    public LocalExpenseImage(String imageLocalUri) {
        this.imageLocalUri = imageLocalUri;
        this.timestamp = System.currentTimeMillis() + DEFAULT_EXPIRATION_TIMEOUT;
    }

    public LocalExpenseImage(String imageLocalUri, long expirationTimeout) {
        this.imageLocalUri = imageLocalUri;
        this.timestamp = System.currentTimeMillis() + expirationTimeout;
    }

    public String getImageLocalUri() {
        return imageLocalUri;
    }

    public void setImageLocalUri(String imageLocalUri) {
        this.imageLocalUri = imageLocalUri;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Deprecated
    public boolean isExpired() {
        DateTime now = new DateTime(System.currentTimeMillis());
        // Expired only once the current time is strictly past the stored instant.
        return now.isAfter(timestamp);
    }

    public boolean isLocalFileUri() {
        // Case-sensitive prefix check, and a null URI gives false.
        return this.imageLocalUri != null && this.imageLocalUri.startsWith("file://");
    }

}

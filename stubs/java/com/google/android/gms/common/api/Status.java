package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' {@code Status} (play-services-base, not served here): the
 * outcome of a call; codes at or below 0 are success.
 */
public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}

package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' {@code Result} (play-services-base, not served here): what a
 * {@link PendingResult} hands to its callback.
 */
public interface Result {
    Status getStatus();
}

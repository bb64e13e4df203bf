/*
 * Holds the pending flag for invalidating an auth token; the check returns the flag and clears it.
 * clear() resets the flag through the shared lock, but removes the TOKEN_TO_INVALIDATE entry
 * outside that lock.
 */
package com.sytanix.dataservices.prefs;

public final class InvalidateAuthTokenPendingDataService extends InterlockedPreferencesValueDataService {

    public final void markInvalidateAuthTokenPending() {
        setFlag(true, "INVALIDATE_AUTH_TOKEN_PENDING");
    }

    public final boolean isInvalidateAuthTokenPending() {
        return readAndClearFlag("INVALIDATE_AUTH_TOKEN_PENDING");
    }

    /**
     * Drops a pending invalidation together with the token stored for it.
     */
    public final void clear() {
        setFlag(false, "INVALIDATE_AUTH_TOKEN_PENDING");
        sharedPreferences.edit().remove("TOKEN_TO_INVALIDATE").apply();
    }


}

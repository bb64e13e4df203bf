package com.sytanix.dataservices.prefs;

public final class InvalidateAuthTokenPendingDataService extends InterlockedPreferencesValueDataService {

    public final void markInvalidateAuthTokenPending() {
        setFlag(true, "INVALIDATE_AUTH_TOKEN_PENDING");
    }

    public final boolean isInvalidateAuthTokenPending() {
        // Consumes the flag, so this returns true at most once per mark.
        return readAndClearFlag("INVALIDATE_AUTH_TOKEN_PENDING");
    }


}

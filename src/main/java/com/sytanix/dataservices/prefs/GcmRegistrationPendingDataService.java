/*
 * Holds the pending GCM registration flag. Unlike the mark methods of the other flag services, the
 * setter stores whatever value it is given, and the check still clears the flag on every read.
 */
package com.sytanix.dataservices.prefs;

public final class GcmRegistrationPendingDataService extends InterlockedPreferencesValueDataService {

    public final boolean isGcmRegistrationPending() {
        return readAndClearFlag("GCM_REGISTRATION_PENDING");
    }

    public final void setGcmRegistrationPending(boolean value) {
        setFlag(value, "GCM_REGISTRATION_PENDING");
    }

}

/*
 * Keeps two one-shot pending flags in shared preferences, one for account send and one for account
 * retrieve. Each mark method sets its flag to true, and each is-pending check returns the flag and
 * clears it.
 */
package com.sytanix.dataservices.prefs;

public final class AccountPendingDataService extends InterlockedPreferencesValueDataService {

    public final void markAccountSendPending() {
        setFlag(true, "ACCOUNT_SEND_PENDING");
    }

    public final void markAccountRetrievePending() {
        setFlag(true, "ACCOUNT_RETRIEVE_PENDING");
    }

    public final boolean isAccountSendPending() {
        return readAndClearFlag("ACCOUNT_SEND_PENDING");

    }

    public final boolean isAccountRetrievePending() {
        return readAndClearFlag("ACCOUNT_RETRIEVE_PENDING");
    }

}

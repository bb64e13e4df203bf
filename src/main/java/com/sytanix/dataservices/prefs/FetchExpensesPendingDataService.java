/*
 * Holds one one-shot flag for a pending expenses fetch. Marking sets it to true, and the check
 * returns it and resets it to false.
 */
package com.sytanix.dataservices.prefs;

public final class FetchExpensesPendingDataService extends InterlockedPreferencesValueDataService {

    public final void markFetchExpensesPending() {
        setFlag(true, "PREFS_FETCH_EXPENSES_STATE");
    }

    public final boolean isFetchExpensesPending() {
        return readAndClearFlag("PREFS_FETCH_EXPENSES_STATE");

    }


}

/*
 * When a token invalidation is pending, sends the stored token to the V3 invalidate endpoint,
 * using an interceptor built for that token rather than the current one. It returns false when an
 * invalidation was pending and true otherwise.
 */
package com.sytanix.sync;

import com.sytanix.api.ApiClient;
import com.sytanix.api.ApiVersion;
import com.sytanix.api.ExpenseApiV3;
import com.sytanix.api.OAuthRequestInterceptor;
import com.sytanix.dataservices.prefs.InvalidateAuthTokenPendingDataService;

import javax.inject.Inject;

public class TokenInvalidationOnSync {
    @Inject
    public InvalidateAuthTokenPendingDataService pendingTokenInvalidationDataService;

    @Inject
    public SyncFrameworkHelper syncFrameworkHelper;

    @Inject
    ApiClient apiClient;

    public final boolean invalidatePendingToken() {
        boolean syncPossible;
        if (pendingTokenInvalidationDataService.isInvalidateAuthTokenPending()) {
            // getString returns null when the key is missing, and that null is passed to the
            // interceptor as it is.
            String token = pendingTokenInvalidationDataService.sharedPreferences.getString("TOKEN_TO_INVALIDATE", null);
            try {
                apiClient.serviceGenerator.createService(ExpenseApiV3.class,
                        new OAuthRequestInterceptor(token, apiClient.deviceInfoDataService), ApiVersion.V3)
                        .invalidateAuthToken();
            } catch (Exception e) {
                // A failed request is only printed. The result is false either way, so the caller
                // cannot tell whether the invalidation succeeded.
                e.printStackTrace();
            }
            syncPossible = false;
        } else {
            syncPossible = true;
        }
        return syncPossible;
    }
}

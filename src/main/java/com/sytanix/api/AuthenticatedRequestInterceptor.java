/*
 * Request interceptor that reads the stored account token on every request, so a changed token
 * takes effect on the next call.
 */
package com.sytanix.api;

import android.text.TextUtils;

import com.sytanix.accounts.AccountManagerHelper;
import com.sytanix.dataservices.os.DeviceInfoDataService;

import javax.inject.Inject;

import retrofit.RequestInterceptor;

public class AuthenticatedRequestInterceptor implements RequestInterceptor {
    @Inject AccountManagerHelper accountManagerHelper;
    @Inject
    DeviceInfoDataService device;

    /** Adds the OAuth and user agent headers when an access token is available */
    @Override
    public void intercept(RequestFacade request) {
        String accessToken = accountManagerHelper.getAuthToken();
        // With a null or empty token neither header is sent, not even User-Agent; a token "abc"
        // gives the header value "OAuth abc".
        if (!TextUtils.isEmpty(accessToken)) {
            String headerValue = String.format("OAuth %s", accessToken);
            request.addHeader("Authorization", headerValue);
            request.addHeader("User-Agent", device.getUserAgent());
        }
    }
}

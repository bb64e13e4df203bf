/*
 * Unlike the fixed-token interceptor, this one reads the current auth token from the account
 * manager helper on every request. Only when that token is non-empty does it add the no-cache,
 * X-Authorization, app id and user agent headers. Its three collaborators are field-injected, so
 * they must be set before Retrofit calls intercept.
 */
package com.sytanix.api;

import android.content.Context;
import android.text.TextUtils;

import com.sytanix.AppIdHelper;
import com.sytanix.accounts.AccountManagerHelper;
import com.sytanix.dataservices.os.DeviceInfoDataService;

import javax.inject.Inject;

import retrofit.RequestInterceptor;

/**
 * Adds "X-Authorization: OAuth token", app id and user agent headers when a token is available.
 */
public class XAuthenticatedRequestInterceptor implements RequestInterceptor {

    @Inject
    Context context;
    @Inject
    DeviceInfoDataService device;
    @Inject
    AccountManagerHelper accountManagerHelper;

    @Override
    public void intercept(RequestFacade requestFacade) {

        String token = accountManagerHelper.getAuthToken();

        if (!TextUtils.isEmpty(token)) {
            requestFacade.addHeader("Cache-Control", "no-cache");
            requestFacade.addHeader("X-Authorization", "OAuth "+ token);
            requestFacade.addHeader("X-AppID", AppIdHelper.getAppId(context.getApplicationContext()));
            requestFacade.addHeader("X-UserAgent", device.getUserAgent());
        }
    }
}

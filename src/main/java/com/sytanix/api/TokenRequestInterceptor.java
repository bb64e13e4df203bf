/*
 * Request interceptor that reads server settings and device info on every request rather than
 * caching them, so the headers follow the current server choice.
 */
package com.sytanix.api;

import android.content.Context;

import com.sytanix.AppIdHelper;
import com.sytanix.dataservices.os.DeviceInfoDataService;
import com.sytanix.dataservices.prefs.ServerSettingsDataService;

import javax.inject.Inject;

import retrofit.RequestInterceptor;

public class TokenRequestInterceptor implements RequestInterceptor {
    @Inject
    Context context;

    @Inject
    ServerSettingsDataService serverSettingsDataService;

    @Inject
    DeviceInfoDataService device;

    /** Adds the consumer key, app id and user agent headers */
    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("X-ConsumerKey", serverSettingsDataService.getServer().getKey());
        // The app id is derived from the application context, not from the injected context
        // itself.
        request.addHeader("X-AppID", AppIdHelper.getAppId(context.getApplicationContext()));
        request.addHeader("X-UserAgent", device.getUserAgent());
    }
}

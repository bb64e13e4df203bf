/*
 * Retrofit calls intercept for each outgoing request. When the fixed token given at construction
 * is non-empty, it adds an OAuth Authorization header and the device's User-Agent; otherwise the
 * request is left untouched.
 */
package com.sytanix.api;

import android.text.TextUtils;

import com.sytanix.dataservices.os.DeviceInfoDataService;

import retrofit.RequestInterceptor;

/**
 * Adds an "Authorization: OAuth token" header.
 */
public final class OAuthRequestInterceptor implements RequestInterceptor {

  final String token;
  DeviceInfoDataService deviceInfo;

  public OAuthRequestInterceptor(String token, DeviceInfoDataService deviceInfo) {
    this.token = token;
    this.deviceInfo = deviceInfo;
  }

  @Override
  public final void intercept(RequestFacade requestFacade) {
    if (!TextUtils.isEmpty(token)) {
      requestFacade.addHeader("Authorization", "OAuth "+ token);
      requestFacade.addHeader("User-Agent", deviceInfo.getUserAgent());
    }
  }
}

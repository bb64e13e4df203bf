/*
 * Declares the Retrofit call that fetches an access token, sending the given value as the
 * X-Authorization header.
 */
package com.sytanix.api;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Header;

public interface AuthApi {

    @GET("/access_token?is_concur_credentials=1")
    public AccessTokenResponse getAccessToken(@Header("X-Authorization") String requestType)
            throws RetrofitError, ApiClientException;
}

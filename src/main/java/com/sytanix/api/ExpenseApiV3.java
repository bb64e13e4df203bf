/*
 * Declares calls on the V3 service: deleting the current access token and posting a multipart OCR
 * expense.
 */
package com.sytanix.api;

import java.io.IOException;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.POST;
import retrofit.http.Streaming;
import retrofit.mime.MultipartTypedOutput;

public interface ExpenseApiV3 {

    @DELETE("/access_token")
    @Streaming
    Response invalidateAuthToken()
            throws RetrofitError, ApiClientException, IOException;

    /**
     * The reply is a flat JSON object of integers, and ApiClient reads the new id from its
     * expense_id entry.
     */
    @POST("/ocr_expenses")
    Map<String, Integer> save(@Body MultipartTypedOutput multipartTypedOutput)
            throws RetrofitError, ApiClientException, IOException;
}

/*
 * Retrofit 1 description of the default V2 expense service, where each method maps to one
 * synchronous HTTP call whose JSON goes through the Jackson converter. Query flags are passed as
 * longs, 1 for on and 0 for off. Declaring ApiClientException and IOException lets the exceptions
 * from RetrofitErrorHandler, including its UnknownHostException, propagate as declared checked
 * exceptions.
 */
package com.sytanix.api;

import com.sytanix.json.AccountInfoModel;
import com.sytanix.json.ExpenseImageResponse;
import com.sytanix.json.ExpensesResponse;
import com.sytanix.json.PushTokenResponse;
import com.sytanix.json.SingleExpenseItemResponse;
import com.sytanix.json.SingleExpenseMasterRequest;
import com.sytanix.json.SingleExpenseResponse;
import com.sytanix.model.Location;

import java.io.IOException;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.Streaming;

public interface ExpenseApi {

    /**
     * ApiClient.getExpenses passes 1 for items and 0 for OCR, and maps its two booleans to the
     * active and historical flags.
     */
    @GET("/expenses")
    public ExpensesResponse getExpensesList(@Query("should_include_expense_items") long include,
                                      @Query("only_active") long active,
                                      @Query("only_historical") long historical,
                                      @Query("only_ocr") long ocr,
                                      @Query("limit") long limit)
            throws RetrofitError, ApiClientException, IOException;

    /**
     * Same flags as the list call, scoped to one expense id; the response still holds its expenses
     * in a list.
     */
    @GET("/expenses/{id}")
    public ExpensesResponse getExpense(@Path("id")long id,
                                       @Query("should_include_expense_items") long include,
                                       @Query("only_active") long active,
                                       @Query("only_historical") long historical,
                                       @Query("only_ocr") long ocr)
            throws RetrofitError, ApiClientException, IOException;

    /** @param id The id of the expense (not the associated expense_detail) */
    @GET("/expenses/{id}/image")
    public ExpenseImageResponse getImage(@Path("id")long id)
            throws RetrofitError, ApiClientException, IOException;

    /**
     * Returns Retrofit's raw Response, so nothing is converted from the body.
     */
    @DELETE("/expenses/{id}")
    public Response delete(@Path("id")long id)
            throws RetrofitError, ApiClientException, IOException;

    /**
     * The two save overloads differ by verb: this PUT updates an existing expense by id, and the
     * POST below creates one.
     */
    @PUT("/expenses/{id}")
    public ExpensesResponse save(@Path("id") long id, @Body SingleExpenseResponse body)
            throws RetrofitError, ApiClientException, IOException;

    @POST("/expenses")
    public ExpensesResponse save(@Body SingleExpenseMasterRequest body)
            throws RetrofitError, ApiClientException, IOException;

    /**
     * Targets an expense item by its own id, not the expense's, and answers with the same
     * list-shaped response.
     */
    @PUT("/expense_items/{id}")
    public ExpensesResponse update(@Path("id") long id, @Body SingleExpenseItemResponse body)
            throws RetrofitError, ApiClientException, IOException;

    @POST("/expenses/{id}/export")
    @Streaming
    public Response exportExpense(@Path("id") long id, @Body JsonDetectionConfig body)
            throws RetrofitError, ApiClientException, IOException;

    /**
     * Two 0/1 flags choose whether emails and expense types come back with the account.
     */
    @GET("/accounts/me")
    public AccountInfoModel get(@Query("should_include_emails") long include,
                                @Query("should_include_expense_types") long type)
            throws RetrofitError, ApiClientException, IOException;

    @PUT("/accounts/me")
    public AccountInfoModel save(@Body AccountInfoModel body)
            throws RetrofitError, ApiClientException, IOException;

    /**
     * The same push-token path is posted to register and deleted to unregister.
     */
    @POST("/push_tokens/me")
    @Streaming
    public Response registerPush(@Body PushTokenResponse body)
            throws RetrofitError, ApiClientException, IOException;

    @DELETE("/push_tokens/me")
    @Streaming
    public Response unregisterPush()
            throws RetrofitError, ApiClientException, IOException;

    /**
     * The response is read directly as a JSON array of locations, with no wrapper object.
     */
    @GET("/locations")
    public List<Location> searchLocations(@Query("search") String queryString)
            throws RetrofitError, ApiClientException, IOException;
}

/*
 * Wraps the expense service's REST calls behind typed methods that callers run synchronously. Each
 * method builds a fresh Retrofit proxy through ServiceGenerator with the header interceptor it
 * needs, sends one request and unpacks the response. saveExpense, postOcrExpense, createExpense,
 * updateExpenseItem and deleteExpense record a metrics event on any failure and rethrow the same
 * exception. Responses that must hold exactly one object are counted, and any other count raises
 * an OBJECT_COUNT ApiClientException. Transport and HTTP errors arrive as whatever the error
 * handler set by ServiceGenerator returns.
 */
package com.sytanix.api;

import android.net.Uri;
import android.util.Base64;

import com.sytanix.auth.User;
import com.sytanix.dataservices.os.DeviceInfoDataService;
import com.sytanix.json.AccountInfoModel;
import com.sytanix.json.ExpenseImageResponse;
import com.sytanix.json.ExpensesResponse;
import com.sytanix.json.PushTokenResponse;
import com.sytanix.json.SingleExpenseItemResponse;
import com.sytanix.json.SingleExpenseMasterRequest;
import com.sytanix.json.SingleExpenseResponse;
import com.sytanix.metrics.Metrics;
import com.sytanix.model.Expense;
import com.sytanix.model.ExpenseImage;
import com.sytanix.model.ExpenseItem;
import com.sytanix.util.ImageContentTransformer;
import com.squareup.okhttp.OkHttpClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.mime.MultipartTypedOutput;

import roboguice.util.Ln;

/**
 * One instance is shared through injection, and no method changes its fields, since every proxy is
 * built inside the method that uses it.
 */
@Singleton
public class ApiClient {
    @Inject Metrics metrics;

    @Inject public OkHttpClient client;
    @Inject public ServiceGenerator serviceGenerator;
    @Inject public TokenRequestInterceptor tokenRequestInterceptor;
    @Inject public XAuthenticatedRequestInterceptor xauthenticatedRequestInterceptor;
    @Inject public User user;
    @Inject AuthenticatedRequestInterceptor authenticatedRequestInterceptor;
    @Inject public DeviceInfoDataService deviceInfoDataService;
    @Inject ImageContentTransformer imageContentTransformer;

    public final AccountInfoModel getAccountInfo() throws IOException, ApiClientException {
        ExpenseApi accountApi = serviceGenerator.createService(ExpenseApi.class, xauthenticatedRequestInterceptor);
        // Both flags are 1, asking for the account's emails and expense types along with it.
        return accountApi.get(1, 1);
    }

    public final AccountInfoModel saveAccountInfo(AccountInfoModel accountInfoModel) throws IOException, ApiClientException {
        ExpenseApi accountApi = serviceGenerator.createService(ExpenseApi.class, xauthenticatedRequestInterceptor);
        return accountApi.save(accountInfoModel);
    }

    public final ExpensesResponse getExpenses(boolean onlyActive, boolean onlyHistorical, int limit)
            throws IOException, ApiClientException {
        ExpenseApi expenseApi = serviceGenerator.createService(ExpenseApi.class, xauthenticatedRequestInterceptor);
        // Expense items are always included and OCR-only filtering is off, and each boolean
        // becomes 1 or 0. So getExpenses(true, false, 20) queries include 1, active 1, historical
        // 0, ocr 0, limit 20.
        return expenseApi.getExpensesList(1, onlyActive ? (long) 1 : (long) 0, onlyHistorical ? (long) 1 : (long) 0, 0, limit);
    }

    public final Expense saveExpense(long id, Expense expense) throws IOException, ApiClientException {
        SingleExpenseResponse requestBody = new SingleExpenseResponse(expense);
        ExpenseApi expenseApi;
        ExpensesResponse updatedItem;
        try {
            expenseApi = serviceGenerator.createService(ExpenseApi.class, xauthenticatedRequestInterceptor);
            updatedItem = expenseApi.save(id, requestBody);

            // The count is checked before the error fields, so an exported-expense error is raised
            // only when exactly one expense came back. Both the code and the message text must
            // match the enum constant.
            if (updatedItem.getExpenses().size() != 1) {
                throw new ApiClientException(ApiClientException.ApiErrorType.OBJECT_COUNT);
            } else if (updatedItem.isError() && updatedItem.getErrorCode() == ApiClientException.ApiErrorType.EXPENSE_IS_EXPORTED.code &&
                    updatedItem.getErrorMessage().equals(ApiClientException.ApiErrorType.EXPENSE_IS_EXPORTED.toString())) {
                throw new ApiClientException(ApiClientException.ApiErrorType.EXPENSE_IS_EXPORTED);
            }
        } catch (Exception e) {
            // The OBJECT_COUNT and EXPENSE_IS_EXPORTED exceptions thrown just above are caught
            // here too, so they are counted like transport failures.
            metrics.trackWithValue(Metrics.Category.API_SAVE_FAILED, Metrics.Event.UNKNOWN,
                    Metrics.Label.API_SAVE_ACTION, Metrics.Value.API_SAVE_ACTION_PUTEXPENSE);
            // Rethrowing the caught Exception fits this throws clause because Java's precise
            // rethrow limits it to the checked types the try block can throw.
            throw e;
        }

        // Reached only when the check above found exactly one expense.
        return updatedItem.getExpenses().get(0);
    }

    public final Integer postOcrExpense(MultipartTypedOutput multipartTypedOutput) throws IOException, ApiClientException {
        Map<String, Integer> ocrExpenseResponse;
        try {
            // This call uses the V3 endpoint and the OAuth interceptor instead of the
            // X-authenticated one used by the V2 calls.
            ExpenseApiV3 expenseApi = serviceGenerator.createService(ExpenseApiV3.class, authenticatedRequestInterceptor, ApiVersion.V3);
            ocrExpenseResponse = expenseApi.save(multipartTypedOutput);
            // A map with zero or several entries is rejected; if its single key is not expense_id,
            // the method returns null.
            if (ocrExpenseResponse.size() != 1) {
                throw new ApiClientException(ApiClientException.ApiErrorType.OBJECT_COUNT);
            }
        } catch (Exception e) {
            metrics.trackWithValue(Metrics.Category.API_SAVE_FAILED, Metrics.Event.UNKNOWN,
                    Metrics.Label.API_SAVE_ACTION, Metrics.Value.API_SAVE_ACTION_POSTEXPENSE);
            throw e;
        }

        return ocrExpenseResponse.get("expense_id");
    }

    public final Expense createExpense(Expense expense) throws IOException, ApiClientException, ResizeFailedException {
        SingleExpenseMasterRequest requestBody = new SingleExpenseMasterRequest(expense);
        // The image is attached before the tracked try block, so exceptions from it reach the
        // caller with no metrics event.
        imageContentTransformer.attachImage(requestBody, expense);
        ExpensesResponse submitNewExpenseResponse;
        try {
            ExpenseApi expenseApi = serviceGenerator.createService(ExpenseApi.class, xauthenticatedRequestInterceptor);
            submitNewExpenseResponse = expenseApi.save(requestBody);
            int expenses = submitNewExpenseResponse.getExpenses().size();
            int expenseItems = submitNewExpenseResponse.getExpenseItems().size();
            // The POST must return one expense and one expense item; the item is then set as the
            // expense's detail before the expense is returned.
            if (expenses != 1 || expenseItems !=1) {
                throw new ApiClientException(ApiClientException.ApiErrorType.OBJECT_COUNT);
            }
        } catch (Exception e) {
            metrics.trackWithValue(Metrics.Category.API_SAVE_FAILED, Metrics.Event.UNKNOWN,
                    Metrics.Label.API_SAVE_ACTION, Metrics.Value.API_SAVE_ACTION_POSTEXPENSE);
            throw e;
        }

        Expense createdExpense = submitNewExpenseResponse.getExpenses().get(0);
        createdExpense.setDetail(submitNewExpenseResponse.getExpenseItems().get(0));

        return createdExpense;
    }

    public final ExpenseItem updateExpenseItem(long id, ExpenseItem item) throws IOException, ApiClientException {
        SingleExpenseItemResponse requestBody = new SingleExpenseItemResponse(item);
        ExpenseApi expenseApi;
        ExpensesResponse updatedItem;
        try {
            expenseApi = serviceGenerator.createService(ExpenseApi.class, xauthenticatedRequestInterceptor);
            updatedItem = expenseApi.update(id, requestBody);

            // Same order of checks as saveExpense, but on the expense items list, since the PUT
            // targets an expense item by its own id.
            if (updatedItem.getExpenseItems().size() != 1) {
                throw new ApiClientException(ApiClientException.ApiErrorType.OBJECT_COUNT);
            } else if (updatedItem.isError() && updatedItem.getErrorCode() == ApiClientException.ApiErrorType.EXPENSE_IS_EXPORTED.code &&
                    updatedItem.getErrorMessage().equals(ApiClientException.ApiErrorType.EXPENSE_IS_EXPORTED.toString())) {
                throw new ApiClientException(ApiClientException.ApiErrorType.EXPENSE_IS_EXPORTED);
            }
        } catch (Exception e) {
            metrics.trackWithValue(Metrics.Category.API_SAVE_FAILED, Metrics.Event.UNKNOWN,
                    Metrics.Label.API_SAVE_ACTION, Metrics.Value.API_SAVE_ACTION_POSTEXPENSE);
            throw e;
        }

        return updatedItem.getExpenseItems().get(0);
    }

    /**
     * Fetches the expense's first image and stores it in the images directory. Returns a stream on
     * the stored file, named by its file Uri, or null when the server has no image for it.
     */
    public final InputStreamBody fetchImage(long id) throws IOException, ApiClientException {
        ExpenseApi expenseApi = serviceGenerator.createService(ExpenseApi.class, xauthenticatedRequestInterceptor);
        ExpenseImageResponse response = expenseApi.getImage(id);
        List<ExpenseImage> images = (response == null) ? null : response.getImages();
        // Any missing level, from the response down to the first image's content, yields null
        // instead of an exception, and only the first image is used.
        if (images == null || images.isEmpty() || images.get(0) == null || images.get(0).getContent() == null) {
            return null;
        }
        // Content that is not valid Base64 makes decode throw IllegalArgumentException, which is
        // not caught here.
        byte[] data = Base64.decode(images.get(0).getContent(), Base64.DEFAULT);
        Uri uri = user.imageToFileSaver.saveStream(new ByteArrayInputStream(data));
        if (uri == null) {
            throw new IOException("Could not store the image of expense " + id);
        }
        // The FileInputStream opened here is not closed in this method, so whoever receives the
        // body must close it.
        return new InputStreamBody(new FileInputStream(new File(uri.getPath())), uri.toString());
    }

    public final void deleteExpense(long id) throws IOException, ApiClientException {
        try {
            ExpenseApi expenseApi = serviceGenerator.createService(ExpenseApi.class, xauthenticatedRequestInterceptor);
            expenseApi.delete(id);
        } catch (Exception e) {
            // Tracked once and rethrown unchanged, like the save calls.
            metrics.trackWithStringValue(Metrics.Category.API_DELETE_FAILED, Metrics.Event.UNKNOWN,
                    Metrics.Label.API_DELETE, String.valueOf(id));
            throw e;
        }
    }

    public final void registerPush(PushTokenResponse pushTokenResponse ) throws IOException, ApiClientException {
        ExpenseApi expenseApi = serviceGenerator.createService(ExpenseApi.class, xauthenticatedRequestInterceptor);
        // The raw response is discarded; failures arrive only as exceptions, with no metrics event
        // here.
        expenseApi.registerPush(pushTokenResponse);
    }

    public static String buildBasicAuthorization(String consumerKey, String secretKey) {
        // Joins key and secret with a colon before encoding: key "k" and secret "s" give "k:s",
        // whose UTF-8 bytes encode to "azpz", so the result is "Basic azpz".
        String consumerKeyPair = String.format("%1$s:%2$s", consumerKey, secretKey);

        byte[] data = null;
        try {
            data = consumerKeyPair.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Ln.e(e, "ApiClient.getBasicAuthorization");
        }
        // NO_WRAP keeps the value on one line, however long the pair. The result is null only if
        // UTF-8 encoding throws.
        return data != null ? String.format("Basic %s", Base64.encodeToString(data, Base64.NO_WRAP)) : null;
    }
}

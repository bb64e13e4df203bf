/*
 * Checks how RetrofitErrorHandler turns Retrofit HTTP and network failures into the exceptions the
 * app handles. Its objectMapper and maintenanceModeDataService fields are set by hand before each
 * test. Each test gets a new handler and FlagHolder, so the maintenance flag always starts false.
 */
package com.sytanix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sytanix.dataservices.os.FlagHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.UnknownHostException;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

/** The server error contract: how each answer of the server becomes the error the app acts on. */
@RunWith(RobolectricTestRunner.class)
public class RetrofitErrorHandlerTest {
    private RetrofitErrorHandler handler;
    private FlagHolder maintenance;

    @Before
    public void setUp() {
        handler = new RetrofitErrorHandler();
        handler.objectMapper = new ObjectMapper();
        maintenance = new FlagHolder();
        handler.maintenanceModeDataService = maintenance;
    }

    /**
     * Builds a response with no headers and the given status, with no body when body is null,
     * wraps it as an HTTP error and returns whatever handleError gives back.
     */
    private Throwable answer(int status, String body) {
        Response response = new Response("http://localhost/api", status, "reason",
                Collections.emptyList(), body == null ? null : new TypedString(body));
        return handler.handleError(RetrofitError.httpError("http://localhost/api", response, null, null));
    }

    @Test
    public void errorBodyCarriesTheServersCodeAndMessage() {
        ApiClientException e = (ApiClientException) answer(401,
                "{\"error_code\":3,\"error_message\":\"Access token not valid or mismatched\"}");
        assertEquals(3, e.getErrorCode());
        assertEquals("Access token not valid or mismatched", e.getErrorMessage());
        // A 401 with a parsable error body leaves maintenance off; the body's code and message
        // pass through unchanged.
        assertFalse(maintenance.enabled);
    }

    @Test
    public void unavailableSetsMaintenanceAndNotFoundIsAClientError() {
        ApiClientException unavailable = (ApiClientException) answer(503, null);
        assertEquals(ApiClientException.ApiErrorType.SERVICE_UNAVAILABLE.toString(), unavailable.getErrorMessage());
        // The flag stays set for the rest of the test, so the 404 and 500 checks below run while
        // maintenance is already on.
        assertTrue(maintenance.enabled);
        ApiClientException notFound = (ApiClientException) answer(404, null);
        assertEquals(ApiClientException.ApiErrorType.CLIENT_ERRORS.toString(), notFound.getErrorMessage());
        // A 500 maps to INTERNAL_SERVER_ERROR, unlike the 404 above, which gives CLIENT_ERRORS.
        assertEquals(ApiClientException.ApiErrorType.INTERNAL_SERVER_ERROR.toString(),
                ((ApiClientException) answer(500, null)).getErrorMessage());
    }

    @Test
    public void unparsableBodyAndNetworkFailureAreNetworkErrors() {
        // A 400 whose body is not JSON is reported the same way as a refused connection, as
        // UnknownHostException, not as an ApiClientException.
        assertTrue(answer(400, "<html>") instanceof UnknownHostException);
        Throwable network = handler.handleError(RetrofitError.networkError("http://localhost/api",
                new java.io.IOException("refused")));
        assertTrue(network instanceof UnknownHostException);
    }
}

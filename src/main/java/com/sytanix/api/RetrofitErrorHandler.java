/*
 * Turns each Retrofit failure into the exception the API call throws. Known HTTP status codes map
 * to fixed ApiClientException types, other HTTP errors are read as a JSON ErrorResponse, and
 * everything else becomes an UnknownHostException. A 503 also sets the shared maintenance flag.
 */
package com.sytanix.api;

import com.sytanix.dataservices.os.FlagHolder;
import com.sytanix.model.ErrorResponse;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.UnknownHostException;

import javax.inject.Inject;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

import roboguice.util.Ln;

public class RetrofitErrorHandler implements ErrorHandler {
    @Inject
    ObjectMapper objectMapper;

    @Inject
    FlagHolder maintenanceModeDataService;

    @Override
    public Throwable handleError(RetrofitError cause) {
        // Only HTTP failures get a specific mapping; network, conversion and unexpected kinds go
        // straight to the UnknownHostException at the end.
        switch (cause.getKind()) {
            case HTTP:
                int responseCode = cause.getResponse().getStatus();
                switch (responseCode) {
                    case 502:
                    case 504:
                    case 500:
                    case 501:
                        return new ApiClientException(ApiClientException.ApiErrorType.INTERNAL_SERVER_ERROR);
                    case 404:
                    case 405:
                    case 406:
                    case 407:
                    case 408:
                    case 409:
                        return new ApiClientException(ApiClientException.ApiErrorType.CLIENT_ERRORS);
                    case 503:
                        // The flag is set before returning, and nothing here clears it.
                        maintenanceModeDataService.enabled = true;
                        return new ApiClientException(ApiClientException.ApiErrorType.SERVICE_UNAVAILABLE);
                    default:
                        {
                            Ln.d("makeRequest: responseCode: " + cause.getResponse().getStatus());
                            ErrorResponse errorResponse;
                            try {
                                // Any other status, such as 400, 401 or 403, is expected to carry
                                // an ErrorResponse body, whose message and code the exception then
                                // reports.
                                errorResponse = objectMapper.readValue(cause.getResponse().getBody().in(), ErrorResponse.class);
                                return new ApiClientException(errorResponse);
                            } catch (JsonParseException | JsonMappingException e) {
                                // A body that is not the expected JSON falls out of the switch, so
                                // the failure is reported as an unknown network error.
                                Ln.e(e, "server did not provide any error message ");
                            } catch (Exception e) {
                                Ln.e(e);
                                // Other failures, such as a missing body or a read error, become
                                // CLIENT_ERRORS.
                                return new ApiClientException(ApiClientException.ApiErrorType.CLIENT_ERRORS);
                            }
                        }
                }
        }

        Ln.e(ApiClientException.ApiErrorType.UNKNOWN_ERROR_NETWORK.toString() + " "+
                cause);
        return new UnknownHostException(ApiClientException.ApiErrorType.UNKNOWN_ERROR_NETWORK.toString());
    }
}

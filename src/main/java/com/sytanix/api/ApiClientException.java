/*
 * Checked exception carried through the API layer, built either from a server ErrorResponse or
 * from one of the fixed ApiErrorType values, each of which pairs a message with a numeric code.
 * Either way, the exception's message is that response's or that constant's text.
 */
package com.sytanix.api;

import com.sytanix.model.ErrorResponse;

/** Custom ApiClient exception to wrap any ErrorResponse object, or other error codes as needed */
public class ApiClientException extends Exception {
    private ErrorResponse errorResponse;
    private ApiErrorType errorType;
    /**
     * Stays -1 when built from an ErrorResponse; the enum constructor copies the type's code here.
     */
    public int errorCode = -1; // for exceptions without ErrorResponse objects to get return code whenever possible.

    public ApiClientException(ErrorResponse responseObject) {
        // The response's message becomes the exception message, so getMessage and getErrorMessage
        // agree for this form.
        super(responseObject.getErrorMessage());
        errorResponse = responseObject;
    }

    public ApiClientException(ApiErrorType errorType) {
        super(errorType.toString());
        this.errorType = errorType;
        errorCode = errorType.code;
    }

    /**
     * Reads only the wrapped response, so for an exception built from an ApiErrorType this returns
     * -1 while the type's code sits in the public errorCode field.
     */
    public final int getErrorCode() {
        return errorResponse != null ? errorResponse.getErrorCode() : -1;
    }

    /**
     * Prefers the server's message, then the enum's text, and returns null only if neither was
     * set.
     */
    public final String getErrorMessage() {
        if (errorResponse != null){
            return errorResponse.getErrorMessage();
        } else if (errorType != null){
            return errorType.toString();
        }
        return null;
    }

    public enum ApiErrorType {
        OBJECT_COUNT("A single object was expected, but either 0 or >1 object was returned", 1000),
        EXPENSE_IS_EXPORTED("Expense cannot be edited after it is exported to CTE", 1),
        ALREADY_EXPORTED("Expense already exported", -1),
        AUTH_TOKEN_EXPIRED("Access token not valid or mismatched", 3),
        AUTH_TOKEN_MISSING("Access token missing", 1005),
        UNABLE_TO_CONTACT_CONCUR_CONNECT("unable to contact Acme Link to determine Acme unique id at this time due to: GET to https:\\/\\/qa.acme.example\\/api\\/user\\/v1.0\\/User\\/: http status code 503", 999),
        SERVICE_UNAVAILABLE("Service Unavailable", 1001),
        INTERNAL_SERVER_ERROR("Internal Server Error", 1002),
        CLIENT_ERRORS("Client Errors", 1003),
        NULL_RESPONSE("Null Response or invalid Json payload", 1004),
        UNKNOWN_ERROR_NETWORK("Unknown network error.", 1100),
        INVALID_LOCATION("Invalid location", 99);

        private final String message;
        public final int code;

        ApiErrorType(String message, int errorCode) {
            this.message = message;
            this.code = errorCode;
        }

        /**
         * Returning the message lets callers compare an error message string with a constant's
         * text, as ApiClient does for EXPENSE_IS_EXPORTED.
         */
        @Override
        public final String toString() {
            return message;
        }
    }
}

/*
 * Checked exception that describes a failed server call. It holds a message for the exception
 * chain, the numeric error code, the response body and the backend URL that was called.
 */
package no.talrimex.faktura.util;

/**
 * A ServerErrorException provides information about a server error.
 */
public class ServerErrorException extends Exception implements ErrorCodeContent {
    private int mErrorCode;
    private String mErrorResponse;
    private String mBackendUrl;

    public ServerErrorException(String message, Integer errorCode, String errorResponse, String backendUrl) {
        super(message);
        // errorCode is an Integer unboxed into an int here, so passing null makes this constructor
        // throw NullPointerException.
        mErrorCode = errorCode;
        mErrorResponse = errorResponse;
        mBackendUrl = backendUrl;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorResponse() {
        return mErrorResponse;
    }

    public String getBackendUrl() {
        return mBackendUrl;
    }
}

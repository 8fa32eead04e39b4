/*
 * Checked exception that carries a numeric server error code and the raw response text. The code
 * is read through ErrorCodeContent, so a caller can get it without knowing which exception type it
 * caught.
 */
package no.talrimex.faktura.util;

/**
 * A ServerCodeException contains an error code and an error message from the server.
 */
public class ServerCodeException extends Exception implements ErrorCodeContent {

    private int mErrorCode;
    private String mErrorResponse;

    public ServerCodeException(int errorCode, String errorResponse) {
        mErrorCode = errorCode;
        mErrorResponse = errorResponse;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorResponse() {
        return mErrorResponse;
    }
}

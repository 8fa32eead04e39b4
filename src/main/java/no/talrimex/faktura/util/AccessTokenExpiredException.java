package no.talrimex.faktura.util;

/**
 * Exception to indicate that an <b>AccessToken</b> has expired.
 */
public class AccessTokenExpiredException extends Exception {

    private int mCode;

    /**
     * Keeps the numeric code next to the message; the class itself never reads the code back.
     */
    public AccessTokenExpiredException(int code, String errorMessage) {
        super(errorMessage);
        mCode = code;
    }

}

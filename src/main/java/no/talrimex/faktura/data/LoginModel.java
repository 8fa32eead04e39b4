/*
 * Serializable holder for a login's tokens and last login time, filled and read through paired
 * setters and getters with no checks and no derived values.
 */
package no.talrimex.faktura.data;

import java.io.Serializable;

public class LoginModel implements Serializable {

    private String mAccessToken;

    private String mTokenType;

    /**
     * Expiry is kept as the raw string given to setTokenExpiry; nothing here parses it or compares
     * it with the login time.
     */
    private String mExpiresIn;

    private String mRefreshToken;

    /**
     * Set by setLastLoginTime and read by getLastLoginTime; until set it stays 0.
     */
    private long mCurrentTimeMillis;

    public LoginModel() {

    }

    public void setAccessToken(String accessToken) {
        this.mAccessToken = accessToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setTokenType(String tokenType) {
        this.mTokenType = tokenType;
    }

    public String getTokenType() {
        return mTokenType;
    }

    public void setTokenExpiry(String expiresIn) {
        mExpiresIn = expiresIn;
    }

    public String getTokenExpiry() {
        return mExpiresIn;
    }

    public void setRefreshToken(String refreshToken) {
        this.mRefreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setLastLoginTime(long loginTime) {
        this.mCurrentTimeMillis = loginTime;
    }

    public long getLastLoginTime() {
        return mCurrentTimeMillis;
    }

}

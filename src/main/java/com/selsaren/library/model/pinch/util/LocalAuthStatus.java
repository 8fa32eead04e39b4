/*
 * Holds two flags, whether location services are on and the authorization status, which Gson
 * writes under the capitalized keys shown.
 */
package com.selsaren.library.model.pinch.util;

import com.google.gson.annotations.SerializedName;

public class LocalAuthStatus {

    @SerializedName("LocationServicesEnabled")
    private boolean locationServicesEnabled;

    @SerializedName("AuthorizationStatus")
    private boolean authStatus;

    public LocalAuthStatus(boolean enabled, boolean authStatus) {
        this.locationServicesEnabled = enabled;
        this.authStatus = authStatus;
    }
}

/*
 * Adds the user data, as a JSON string under UserDataJson, to the inherited user name; both are
 * fixed at construction.
 */
package com.selsaren.library.model.pinch.userdata;

import com.google.gson.annotations.SerializedName;

public class RegPrivateDataRq extends RegPrivateNameRq {

    @SerializedName("UserDataJson")
    private String userData;

    public RegPrivateDataRq(String userName, String userData) {
        super(userName);
        this.userData  = userData;
    }
}

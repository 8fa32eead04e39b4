/*
 * Carries a user name and a user data string under the same JSON names as RegPrivateDataRq, but is
 * built with chained setters instead of a constructor.
 */
package com.selsaren.library.model.pinch.userdata;

import com.google.gson.annotations.SerializedName;

public class SendUserData {

    @SerializedName("UserName")
    private String name;

    @SerializedName("UserDataJson")
    private String userData;

    public SendUserData name(String name) {
        this.name = name;
        return this;
    }

    public SendUserData data(String userData) {
        this.userData = userData;
        return this;
    }
}

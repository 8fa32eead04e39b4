/*
 * Gson request pairing a model name with a user data string, written as ModelName and UserData.
 * Both are set by the constructor, but the fields are public, so callers can also change them
 * directly.
 */
package com.selsaren.library.model.pinch.userdata;

import com.google.gson.annotations.SerializedName;

public class RegUserDataRq {

    @SerializedName("ModelName")
    public String modelName;

    @SerializedName("UserData")
    public String userData;

    public RegUserDataRq(String modelName, String userData){
        this.modelName = modelName;
        this.userData   = userData;
    }

    public String getModelName() {
        return modelName;
    }

    public String getUserData() {
        return userData;
    }
}

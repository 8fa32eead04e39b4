/*
 * Pairs a model name with user data; Gson serializes them under the keys ModelName and UserData.
 */
package com.selsaren.library.api.dto.user;

import com.google.gson.annotations.SerializedName;

public class RegisterUserRequest {

    public RegisterUserRequest(String model, String data) {
        this.model = model;
        this.data = data;
    }

    @SerializedName("ModelName")
    private String model;

    @SerializedName("UserData")
    private String data;
}

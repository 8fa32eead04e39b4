/*
 * Request body holding only a user name, written as UserName and set once in the constructor.
 */
package com.selsaren.library.model.pinch.userdata;

import com.google.gson.annotations.SerializedName;

public class RegPrivateNameRq {

    @SerializedName("UserName")
    private String userName;

    public RegPrivateNameRq(String userName){
        this.userName = userName;
    }
}

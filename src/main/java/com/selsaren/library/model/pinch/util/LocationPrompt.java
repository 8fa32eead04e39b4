/*
 * Pairs a tag index with a button index, which Gson writes under the keys TagIndex and
 * ButtonIndex.
 */
package com.selsaren.library.model.pinch.util;

import com.google.gson.annotations.SerializedName;

public class LocationPrompt {

    @SerializedName("TagIndex")
    private int tagIndex;

    @SerializedName("ButtonIndex")
    private int buttonIndex;

    public LocationPrompt(int tagIndex, int buttonIndex) {
        this.tagIndex = tagIndex;
        this.buttonIndex = buttonIndex;
    }

}

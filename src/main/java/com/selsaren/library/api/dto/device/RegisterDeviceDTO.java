/*
 * Gson fills the single field from the reply's PromptBluetooth key; when the key is missing it
 * stays false.
 */
package com.selsaren.library.api.dto.device;

import com.google.gson.annotations.SerializedName;
import com.selsaren.library.api.dto.BaseDTO;

/**
 * Response body of /registerDevice: whether the user should be asked to turn Bluetooth on.
 */
public class RegisterDeviceDTO extends BaseDTO {

    @SerializedName("PromptBluetooth")
    private boolean promptBluetooth;

    public boolean isPromptBluetooth() {
        return promptBluetooth;
    }
}

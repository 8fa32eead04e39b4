/*
 * Request body that PinchApi.updateGcmToken posts; Gson serializes the two fields as PinchID and
 * Token, and the constructor debug-logs the id.
 */
package com.selsaren.library.api.dto.gcm;

import com.google.gson.annotations.SerializedName;
import com.selsaren.library.util.Timber;

public class RegisterGcmRequest {
    @SerializedName("PinchID")
    private String pinchId;
    @SerializedName("Token")
    private String token;

    public RegisterGcmRequest(String pinchId, String token) {
        this.pinchId = pinchId;
        this.token = token;

        Timber.d("PinchID ~ " + pinchId );
    }
}

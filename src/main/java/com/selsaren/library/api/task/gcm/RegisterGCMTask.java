/*
 * Updates the push notification token on the backend. run posts the prepared RegisterGcmRequest
 * with the task as Retrofit callback, and onSuccess debug-logs the response string read from the
 * returned DTO.
 */
package com.selsaren.library.api.task.gcm;

import com.selsaren.library.api.dto.gcm.RegisterGcmDTO;
import com.selsaren.library.api.dto.gcm.RegisterGcmRequest;
import com.selsaren.library.api.request.PinchApi;
import com.selsaren.library.api.task.ApiTask;
import com.selsaren.library.util.Timber;

import retrofit.client.Response;

public class RegisterGCMTask extends ApiTask<PinchApi, RegisterGcmDTO> {
    private RegisterGcmRequest request;

    public RegisterGCMTask(PinchApi api, RegisterGcmRequest request) {
        super(api, null);
        this.request = request;
    }

    @Override
    public void onSuccess(RegisterGcmDTO registerGcmDTO, Response response) {
        Timber.d("GCM Response ~ " + registerGcmDTO.getResponse());
    }

    @Override
    public void run() {
        api.updateGcmToken(request, this);
    }
}

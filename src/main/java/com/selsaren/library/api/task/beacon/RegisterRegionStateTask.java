/*
 * Posts a beacon region state to the backend as a fire-and-forget request. run issues the call
 * with the task itself as the Retrofit callback; a successful reply is only debug-logged and its
 * DTO is not passed on.
 */
package com.selsaren.library.api.task.beacon;

import com.selsaren.library.api.dto.beacon.RegisterRegionDTO;
import com.selsaren.library.api.request.PinchApi;
import com.selsaren.library.api.task.ApiTask;
import com.selsaren.library.model.pinch.beacon.RegisterRegion;
import com.selsaren.library.util.Timber;

import retrofit.client.Response;

public class RegisterRegionStateTask extends ApiTask<PinchApi, RegisterRegionDTO> {
    private RegisterRegion request;

    public RegisterRegionStateTask(PinchApi api, RegisterRegion request) {
        super(api);
        this.request = request;
    }

    @Override
    public void run() {
        api.registerBeaconRegion(request, this);
    }

    @Override
    public void onSuccess(RegisterRegionDTO registerRegionDTO, Response response) {
        Timber.d("Success, no callback used");
    }
}

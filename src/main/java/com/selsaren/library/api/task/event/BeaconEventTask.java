/*
 * Sends one beacon event to the backend. run posts the stored BeaconEvent with the task as
 * Retrofit callback, and a successful reply is only debug-logged; the returned DTO is discarded.
 */
package com.selsaren.library.api.task.event;

import com.selsaren.library.api.dto.event.BeaconEventDTO;
import com.selsaren.library.api.request.PinchApi;
import com.selsaren.library.api.task.ApiTask;
import com.selsaren.library.model.pinch.event.BeaconEvent;
import com.selsaren.library.util.Timber;

import retrofit.client.Response;

public class BeaconEventTask extends ApiTask<PinchApi, BeaconEventDTO> {

    private BeaconEvent event;

    public BeaconEventTask(PinchApi api, BeaconEvent event) {
        super(api, null);
        this.event = event;
    }

    @Override
    public void run() {
        api.registerEvent(event, this);
    }

    @Override
    public void onSuccess(BeaconEventDTO beaconEventDTO, Response response) {
        Timber.d("Success, no callback used");
    }
}

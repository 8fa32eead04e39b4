/*
 * Sends an error event to the backend. run posts it with the task itself as the Retrofit callback;
 * onSuccess just debug-logs, so the reply DTO goes nowhere else.
 */
package com.selsaren.library.api.task.event;

import com.selsaren.library.api.dto.event.ErrorEventDTO;
import com.selsaren.library.api.request.PinchApi;
import com.selsaren.library.api.task.ApiTask;
import com.selsaren.library.model.pinch.event.ErrorEvent;
import com.selsaren.library.util.Timber;

import retrofit.client.Response;

public class ErrorEventTask extends ApiTask<PinchApi, ErrorEventDTO> {
    private ErrorEvent event;

    public ErrorEventTask(PinchApi api, ErrorEvent event) {
        super(api);
        this.event = event;
    }

    @Override
    public void run() {
        api.registerEventError(event, this);
    }

    @Override
    public void onSuccess(ErrorEventDTO errorEventDTO, Response response) {
        Timber.d("Success, no callback used");
    }
}

/*
 * Registers the device with the backend and announces the result on the event bus. run stamps the
 * request with the advertising id, then posts it with the task as Retrofit callback; on success an
 * OnDeviceRegistered event wrapping the DTO is posted as sticky.
 */
package com.selsaren.library.api.task.device;

import android.content.Context;

import com.selsaren.library.api.dto.device.RegisterDeviceDTO;
import com.selsaren.library.api.request.PinchApi;
import com.selsaren.library.api.task.ApiTask;
import com.selsaren.library.event.OnDeviceRegistered;
import com.selsaren.library.eventbus.EventBus;
import com.selsaren.library.model.pinch.device.RegisterDevice;
import com.selsaren.library.util.PinchUtil;

import retrofit.client.Response;

public class RegisterDeviceTask extends ApiTask<PinchApi, RegisterDeviceDTO> {
    private Context mContext;
    private RegisterDevice request;

    public RegisterDeviceTask(Context context, PinchApi api, RegisterDevice request) {
        super(api, null);
        this.mContext = context;
        this.request = request;
    }

    @Override
    public void run() {
        // The id is read when the task runs, not when it is built, and is written onto the stored
        // request object before sending.
        request.idfa(PinchUtil.getAdvertisingId(mContext));

        api.registerDevice(request, this);
    }

    @Override
    public void onSuccess(RegisterDeviceDTO registerDeviceDto, Response response) {
        EventBus.getDefault().postSticky(new OnDeviceRegistered(registerDeviceDto));
    }
}

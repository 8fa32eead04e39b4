/*
 * Posts beacon data to the backend and hands the returned Campaign to the caller's IBeaconData
 * listener. The task passes itself as the Retrofit callback, so the reply arrives in onSuccess,
 * which forwards it unchanged.
 */
package com.selsaren.library.api.task.beacon;

import android.util.Log;

import com.selsaren.library.api.dto.beacon.Campaign;
import com.selsaren.library.api.request.PinchApi;
import com.selsaren.library.api.task.ApiTask;
import com.selsaren.library.model.pinch.beacon.RegisterBeacon;

import retrofit.client.Response;

public class RegisterBeaconTask extends ApiTask<PinchApi, Campaign> {
    private RegisterBeacon beaconData;
    private IBeaconData callback;

    public RegisterBeaconTask(PinchApi api, RegisterBeacon beaconData, IBeaconData callback) {
        super(api);
        this.beaconData = beaconData;
        this.callback = callback;
    }

    @Override
    public void run() {
        // An exception thrown while issuing the call is caught and only logged, so the listener
        // receives nothing in that case.
        try {
            api.registerBeacons(beaconData, this);
        } catch( Exception e ) {
            Log.d("registerBeacons", "");
        }
    }

    @Override
    public void onSuccess(Campaign campaign, Response response) {
        callback.onData(campaign);
    }

    public interface IBeaconData {
        void onData(Campaign campaign);
    }
}

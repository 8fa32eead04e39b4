package com.selsaren.library.api.request;

import com.google.gson.JsonObject;
import com.selsaren.library.api.dto.beacon.Campaign;
import com.selsaren.library.api.dto.beacon.RegisterRegionDTO;
import com.selsaren.library.api.dto.campaign.CampaignStatusDTO;
import com.selsaren.library.api.dto.device.RegisterDeviceDTO;
import com.selsaren.library.api.dto.event.BeaconEventDTO;
import com.selsaren.library.api.dto.event.ErrorEventDTO;
import com.selsaren.library.api.dto.gcm.RegisterGcmDTO;
import com.selsaren.library.api.dto.gcm.RegisterGcmRequest;
import com.selsaren.library.api.dto.user.RegisterUserDTO;
import com.selsaren.library.model.pinch.beacon.RegisterBeacon;
import com.selsaren.library.model.pinch.beacon.RegisterRegion;
import com.selsaren.library.model.pinch.campaign.CampaignStatus;
import com.selsaren.library.model.pinch.device.RegisterDevice;
import com.selsaren.library.model.pinch.event.BeaconEvent;
import com.selsaren.library.model.pinch.event.ErrorEvent;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Retrofit interface for the Pinch backend. Every call is asynchronous: it returns void and
 * delivers the parsed body or a failure to the Callback, so no call blocks the caller.
 */
public interface PinchApi {

    /**
     * Register the device with the Pinch backend.
     *
     * @param registerPinchDevice - POJO detailing information about the device, including the advertising id
     * @param callback            - receives the device registration response
     */
    @POST("/registerDevice")
    void registerDevice(@Body RegisterDevice registerPinchDevice, Callback<RegisterDeviceDTO> callback);

    /**
     * Register Beacon data with the Pinch backend
     *
     * @param registerBeaconRequest  - POJO detailing information about the Beacon
     * @param callback - receives the Pinch campaign
     */
    @POST("/registerBeacons")
    void registerBeacons(@Body RegisterBeacon registerBeaconRequest, Callback<Campaign> callback);

    /**
     * Register Pinch beacon region data with the Pinch backend.
     *
     * @param beaconRegion - POJO detailing information about the region event.
     * @param callback     - receives the region registration response
     */
    @POST("/registerBeaconRegion")
    void registerBeaconRegion(@Body RegisterRegion beaconRegion, Callback<RegisterRegionDTO> callback);

    /**
     * Register Pinch campaign status data with the Pinch backend.
     * @param request - POJO detailing the campaign status.
     * @param callback - receives the campaign status response
     */
    @POST("/registerCampaignStatus")
    void registerCampaignStatus(@Body CampaignStatus request, Callback<CampaignStatusDTO> callback);

    /**
     * Register a beacon event with the Pinch backend.
     * @param eventRequest POJO detailing information about the event.
     * @param callback - receives the event registration response
     */
    @POST("/registerEvent")
    void registerEvent(@Body BeaconEvent eventRequest, Callback<BeaconEventDTO> callback);

    /**
     * Register an error event with the Pinch backend.
     * @param errorEventRequest POJO detailing information about the error event.
     * @param callback - receives the error registration response
     */
    @POST("/registerError")
    void registerEventError(@Body ErrorEvent errorEventRequest, Callback<ErrorEventDTO> callback);

    /**
     * Sends the push token paired with the Pinch id; the reply is read as a RegisterGcmDTO.
     */
    @POST("/updatePushNotificationToken")
    void updateGcmToken(@Body RegisterGcmRequest request, Callback<RegisterGcmDTO> callback);

    /**
     * Takes an arbitrary JsonObject, so the body shape is decided entirely by the caller and is
     * not checked here.
     */
    @POST("/registerUserData")
    void registerUser(@Body JsonObject request, Callback<RegisterUserDTO> callback);
}

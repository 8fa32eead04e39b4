/*
 * Builds the Retrofit client for the Pinch API and turns SDK calls such as device, beacon, region,
 * campaign status and user registration into tasks queued on a MainExecutor. init must run first:
 * it stores the Context, builds the RestAdapter with a converter and a header interceptor, creates
 * the executor and Gson, and creates the PinchApi proxy every task receives. Most calls also
 * mirror their request as JSON through PinchManager.getInstance().sendEvent, while this class's
 * own sendEvent posts BeaconEvents only when the EnableRegisterEvents setting is on.
 */
package com.selsaren.library.manager;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selsaren.library.api.MainExecutor;
import com.selsaren.library.api.PinchApiConverter;
import com.selsaren.library.api.dto.gcm.RegisterGcmRequest;
import com.selsaren.library.api.request.PinchApi;
import com.selsaren.library.api.task.beacon.RegisterBeaconTask;
import com.selsaren.library.api.task.beacon.RegisterRegionStateTask;
import com.selsaren.library.api.task.campaign.CampaignStatusTask;
import com.selsaren.library.api.task.device.RegisterDeviceTask;
import com.selsaren.library.api.task.event.BeaconEventTask;
import com.selsaren.library.api.task.event.ErrorEventTask;
import com.selsaren.library.api.task.gcm.RegisterGCMTask;
import com.selsaren.library.api.task.user.RegisterUserTask;
import com.selsaren.library.model.pinch.beacon.RegisterBeacon;
import com.selsaren.library.model.pinch.beacon.RegisterRegion;
import com.selsaren.library.model.pinch.campaign.CampaignStatus;
import com.selsaren.library.model.pinch.device.RegisterDevice;
import com.selsaren.library.model.pinch.event.BeaconEvent;
import com.selsaren.library.model.pinch.event.ErrorEvent;
import com.selsaren.library.util.PinchUtil;
import com.selsaren.library.util.Timber;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.UrlConnectionClient;
import retrofit.converter.Converter;

public class ApiManager implements Manager {

    private MainExecutor executor;
    private RestAdapter pinchRestAdapter;
    private PinchApi pinchApi;
    private String pinchId;
    private Gson gson;
    private Context context;
    private final static int REQUEST_READ_PHONE_STATE_PERMISSION = 225;

    /**
     * createConverter reads pinchId during init, so it must be set before init for the converter
     * to see it; later calls only affect updateGcmToken.
     */
    public void setApiParams(String pinchId) {
        this.pinchId = pinchId;
    }

    /**
     * appId and apiKey are ignored here; only the Context reaches init.
     */
    @Override
    public void init(Context context, String appId, String apiKey) {
        init(context);
    }

    /**
     * Order matters: the RestAdapter needs context for its converter and interceptor, and setApi
     * needs the built adapter; any API method called before this fails because executor, gson and
     * pinchApi are still null.
     */
    @Override
    public void init(Context context) {
        this.context = context;
        initRestModules();
        executor = new MainExecutor();
        gson = new Gson();
        setApi();
    }

    /**
     * Log level is FULL only when PinchManager.DEBUG is set; the endpoint is whatever
     * spManager.getApiUrl returns for the given default.
     */
    private void initRestModules() {
        pinchRestAdapter = new RestAdapter.Builder()
                .setEndpoint(PinchManager.spManager.getApiUrl("https://api.pinch.no/api/"))
                .setClient(new UrlConnectionClient())
                .setConverter(createConverter())
                .setLogLevel(PinchManager.DEBUG ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .setRequestInterceptor(createRequestInterceptor())
                .build();
    }


    // Sends a fixed test beacon reading
    private void registerFakeBeacon(RegisterBeaconTask.IBeaconData callback){
        // Builds the same Major/Minor/Proximity/Accuracy entry shape that registerBeacons
        // produces, so RegisterBeaconTask sees one format.
        JSONArray beaconsArray = new JSONArray();
        JSONObject beaconData = new JSONObject();
        try {
            beaconData.put("Major", 47);
            beaconData.put("Minor", 2);
            beaconData.put("Proximity", 49);
            beaconData.put("Accuracy", 0.341233);
        } catch (JSONException e) {
            Timber.d("", e);
        }

        beaconsArray.put(beaconData);
        RegisterBeacon request = new RegisterBeacon();
        request.uuid("55FF336E-DF4B-46C5-A49D-7403A537A113");

        executor.execute(new RegisterBeaconTask(pinchApi, request.beaconData(beaconsArray.toString()), callback));
    }

    /**
     * pinchId and the AppSecret setting are captured when init builds the converter, which gets
     * its own Gson instance rather than the field one.
     */
    private Converter createConverter() {
        return new PinchApiConverter(pinchId, new Gson(), PinchUtil.setupSetting(context, "AppSecret"));
    }

    private void setApi() {
        pinchApi = pinchRestAdapter.create(PinchApi.class);
    }

    @Override
    public void clear() {
        executor.clear();
    }

    /**
     * setupSetting is called for the AppID header on every request rather than once at init.
     */
    private RequestInterceptor createRequestInterceptor() {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade requestFacade) {
                requestFacade.addHeader("AppID", PinchUtil.setupSetting(context, "AppID"));
            }
        };
    }

    //______________________________ API CALLS ___________________________________________

    public void registerDevice(String idfa, boolean btEnabled) {
        // The package name serves as both appId and urlScheme, and the carrier fields come from
        // TelephonyManager at call time.
        String packageName = context.getPackageName();
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);

            RegisterDevice registerDevice = new RegisterDevice().appId(context.getPackageName())
                    .enabled(true)
                    .handlesLocation(true)
                    .urlScheme(packageName)
                    .platform("android")
                    .model(PinchUtil.getDeviceModel())
                    .carrier(telephonyManager.getNetworkOperatorName())
                    .mcc(telephonyManager.getNetworkCountryIso())
                    .mnc(telephonyManager.getNetworkOperator())
                    .bt(btEnabled);

            // The JSON mirror goes out before the task is queued; only this registration uses the
            // OTHER queue type.
            PinchManager.getInstance().sendEvent("registerDevice", gson.toJson(registerDevice));
            executor.execute(MainExecutor.QueueType.OTHER, new RegisterDeviceTask(context, pinchApi, registerDevice));
    }


    public void sendEvent(String eventName, String eventParams) {
        // Only the exact, case-sensitive string "true" enables sending; any other value drops the
        // event silently.
        boolean enableRegisterEvents = PinchUtil.setupSetting(context, "EnableRegisterEvents").equals("true");

        if (enableRegisterEvents) {
            BeaconEvent event = new BeaconEvent().eventName(eventName).eventData(eventParams);
            executor.execute(new BeaconEventTask(pinchApi, event));
        }
    }

    public void sendErrorEvent(ErrorEvent errorEvent) {
        executor.execute(new ErrorEventTask(pinchApi, errorEvent));
    }

    public void registerCampaignStatus(String messageId, int status) {

        CampaignStatus campaignStatus = new CampaignStatus(messageId, status);
        PinchManager.getInstance().sendEvent("registerCampaignStatus", gson.toJson(campaignStatus));
        executor.execute(new CampaignStatusTask(pinchApi, campaignStatus));
    }

    public void registerUserData(JsonObject jsonObject) {
        executor.execute(new RegisterUserTask(pinchApi, jsonObject));
    }

    public void registerUserName(String userName) {

    }

    public void registerPrivateUserData(String userID) {

    }

    public void registerPrivateUserName(String userName) {

    }

    public void registerRegionState(boolean insideRegion, Region region) {
        // A new SimpleDateFormat is made per call since that class keeps mutable state; the
        // pattern has no zone, so 14:05 local time is sent as "...T14:05:00" with no offset.
        RegisterRegion request = new RegisterRegion()
                .openId(PinchUtil.getAndroidId(context))
                .uuid(region.getUniqueId())
                .inside(insideRegion)
                .date(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));

        executor.execute(new RegisterRegionStateTask(pinchApi, request));
        PinchManager.getInstance().sendEvent("registerRegionState", gson.toJson(request));
        // Also posts EnteredRegion or LeftRegion with null params through this class's sendEvent,
        // so it is sent only when EnableRegisterEvents is "true".
        sendEvent(insideRegion ? "EnteredRegion" : "LeftRegion", null);
    }

    public void registerBeacons(Collection<Beacon> beacons, Region region, RegisterBeaconTask.IBeaconData iBeaconData) {
        JSONArray beaconsArray = new JSONArray();
        Iterator<Beacon> itr = beacons.iterator();
        RegisterBeacon request = new RegisterBeacon();
        while (itr.hasNext()) {
            Beacon beacon = itr.next();
            JSONObject beaconData = new JSONObject();
            try {
                // Proximity carries the RSSI and Accuracy the distance estimate; a JSONException
                // (org.json rejects NaN or infinite doubles) leaves that entry partly filled but
                // still added.
                beaconData.put("Major", beacon.getId2().toInt());
                beaconData.put("Minor", beacon.getId3().toInt());
                beaconData.put("Proximity", beacon.getRssi());
                beaconData.put("Accuracy", beacon.getDistance());
            } catch (JSONException e) {
                Timber.d("", e);
            }
            beaconsArray.put(beaconData);
            // uuid is overwritten per beacon, so the last beacon's id1 wins: beacons with id1 U1
            // then U2 send uuid U2 and a two-entry array; an empty collection sends "[]" with no
            // uuid set.
            request.uuid(beacon.getId1().toUuidString());
        }
        request.beaconData(beaconsArray.toString());
        PinchManager.getInstance().sendEvent("registerBeacons", gson.toJson(request));
        executor.execute(new RegisterBeaconTask(pinchApi, request, iBeaconData));
    }

    public void updateGcmToken(String token) {
        // Uses pinchId as set at call time, unlike the converter, which captured it at init.
        executor.execute(new RegisterGCMTask(pinchApi, new RegisterGcmRequest(pinchId, token)));
    }
}

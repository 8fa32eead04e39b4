/*
 * Runs a beacon-driven campaign SDK. init takes the host context and credentials, sets up the
 * preference, data and API managers, registers for push messaging, builds a BeaconDetector and
 * restores any campaign saved in preferences. Beacon sightings and push events both produce
 * campaigns. processCampaign gives each one an expiry, saves it as JSON, reports it to the server
 * and passes it to ChatHeadService, an external browser or CampaignActivity. Pause and resume are
 * forwarded to that service and recorded as foreground state, which every service start carries.
 * Event-bus handlers update the shared campaign field, and init must run before any method that
 * touches context, service or detector.
 */
package com.selsaren.library.manager;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsaren.library.BeaconDetector;
import com.selsaren.library.activity.BluetoothEnableActivity;
import com.selsaren.library.activity.CampaignActivity;
import com.selsaren.library.activity.PermissionActivity;
import com.selsaren.library.api.dto.beacon.Campaign;
import com.selsaren.library.api.task.beacon.RegisterBeaconTask;
import com.selsaren.library.data.PinchBeacon;
import com.selsaren.library.event.GCMEvent;
import com.selsaren.library.event.OnCampaignClosed;
import com.selsaren.library.event.OnCampaignDeleted;
import com.selsaren.library.event.OnCampaignExpired;
import com.selsaren.library.event.OnCampaignReceived;
import com.selsaren.library.event.OnDeviceRegistered;
import com.selsaren.library.event.OnPermissionChanged;
import com.selsaren.library.eventbus.EventBus;
import com.selsaren.library.listener.PinchEventListener;
import com.selsaren.library.service.ChatHeadService;
import com.selsaren.library.util.PinchUtil;
import com.selsaren.library.util.Timber;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

/**
 * Implements BeaconDetector.IBeaconEvent, so the detector built in init calls the region and
 * ranging methods below. The onEvent methods are reached through the eventBus registration made in
 * the constructor.
 */
public class PinchManager implements Manager, BeaconDetector.IBeaconEvent {

  /**
   * Static, so it is shared by every instance; only setDebug assigns it here.
   */
  public static boolean DEBUG = false;

  /**
   * These four helpers are static and shared by all instances. init initialises spManager,
   * dataManager and apiManager in a fixed order.
   */
  public static final EventBus eventBus = EventBus.getDefault();

  public static final ApiManager apiManager = new ApiManager();

  public static final DataManager dataManager = new DataManager();

  public static final SharedPrefManager spManager = new SharedPrefManager();

  /**
   * One reusable Intent for ChatHeadService. Its action and extras are overwritten on each use,
   * and it stays null until init runs past the API-level check.
   */
  private Intent service;

  /**
   * Set by onResume and onPause. It is copied into every service start as EXTRA_FOREGROUND and
   * decides whether the Bluetooth prompt may open.
   */
  private boolean isInforeground = false;

  private PinchUtil util = new PinchUtil();

  /**
   * Defaults to 30 and is replaced in init. onBeaconsInRegion turns it into a millisecond window,
   * so 30 gives 30000 ms.
   */
  private int rangingTimeSeconds = 30;

  private GoogleCloudMessaging gcm;

  /**
   * appId and appSecret are stored by the three-argument init; the one-argument init leaves them
   * null.
   */
  public String appId = null;

  public String appSecret = null;

  private String idfa;

  private BeaconDetector detector;

  /**
   * Keyed by the beacon's UUID string. It is emptied whenever a region is entered or exited or its
   * state changes.
   */
  private HashMap<String, PinchBeacon> beaconHistory = new HashMap<>();

  private BluetoothAdapter bluetoothAdapter;

  /**
   * The push registration id. An empty value makes registerGcm fall back to background
   * registration.
   */
  private String regid;

  private Context context;

  /**
   * Static and 0 until setNotificationResId is called, so every instance sees the same value.
   */
  public static int notificationResId = 0;

  private PinchEventListener listener;

  private Class<? extends Activity> hostAppActivity;

  private static PinchManager instance;

  /**
   * Creates the instance lazily. It is synchronized so that two threads making the first call
   * concurrently still share one object.
   */
  public static synchronized PinchManager getInstance() {
    if (instance == null) {
      instance = new PinchManager();
    }
    return instance;
  }

  /**
   * Takes the singleton slot only if it is empty, so a directly constructed object becomes what
   * getInstance returns if it came first. Every construction registers with eventBus.
   * getDefaultAdapter returns null on hardware without Bluetooth, and later checks guard against
   * that.
   */
  public PinchManager() {
    if (instance == null) {
      instance = this;
    }
    eventBus.register(this);

    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  }

  @Override
  public void init(Context context) {
    init(context, null, null);
  }

  @Override
  public void init(Context context, String appId, String appSecret) {
    // Below API 18 init returns before anything is assigned, leaving context, service and detector
    // null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;

    this.context = context;
    this.appId = appId;
    this.appSecret = appSecret;

    // Preferences are initialised first because registerGcm and the BeaconDetector constructor
    // read from spManager further down.
    spManager.init(context);
    dataManager.init(context);

    service = new Intent(context, ChatHeadService.class);

    //setup timer settings
    this.rangingTimeSeconds =
        Integer.parseInt(this.util.setupSetting(context, "RangingTimeSeconds"));

    // API parameters are set before apiManager.init.
    apiManager.setApiParams(this.util.getPinchId());

    apiManager.init(context);

    // registerGcm needs context and an initialised apiManager, so it has to come after both.
    registerGcm();

    // The detector is created with the saved enable flag, but detection only begins when start()
    // or a permission event runs.
    detector = new BeaconDetector(context, this, spManager.getEnablePinch());

    apiManager.sendEvent("ApplicationLoaded", null);

    String campaignData = spManager.getBeaconData();
    if (campaignData == null || campaignData == "") return;

    // Restores the campaign that processCampaign last saved, including its absolute expiry in
    // milliseconds.
    campaign = new Gson().fromJson(campaignData, Campaign.class);

    //if all ok - check if we need to show bubble, if yes - start service
    if (campaign != null && campaign.getShowEventBubble()) {
      // A restored bubble is shown only while the campaign is unexpired. An expiry stamped an hour
      // ago at one hour's length is already past, so nothing is started.
      if (campaign.getMessageExpireDate() > System.currentTimeMillis()) {
        // Both show-on flags are cleared only on this in-memory copy before it is sent to the
        // service; the saved JSON is left unchanged.
        campaign.setShowCampOnAppForeground(false);
        campaign.setShowCampOnAppLaunch(false);
        service.setAction("com.selsaren.library.ACTION_START");
        service.putExtra("EXTRA_BEACON_DATA", campaign);
        startService(service);
      }
    }
  }

  public void onPause() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;

    isInforeground = false;
    service.setAction("com.selsaren.library.ACTION_PAUSE");
    // The extra is removed so a pause does not carry a campaign left on the shared Intent by an
    // earlier ACTION_START; onResume does the same.
    service.removeExtra("EXTRA_BEACON_DATA");
    startService(service);
    apiManager.sendEvent("ApplicationResigned", null);
    Timber.d("Application gone to background");
  }

  public void onResume() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;

    isInforeground = true;
    service.setAction("com.selsaren.library.ACTION_RESUME");
    service.removeExtra("EXTRA_BEACON_DATA");
    startService(service);
    apiManager.sendEvent("ApplicationResumed", null);
    Timber.d("Application is in foreground");
  }

  /**
   * Clear the history of seen beacons
   */
  private void clearBeacons() {
    try {
      beaconHistory.clear();
    } catch (Exception ex) {
      Timber.e("Error in clearBeacons", ex);
    }
  }

  /**
   * Beacons are detected in a region
   */
  @Override
  public void onBeaconsInRegion(Collection<Beacon> iBeacons, Region region) {
    // Filters the incoming collection in place. A known UUID seen within the window stays. A known
    // UUID older than the window is dropped from the collection. An unknown UUID is added to
    // beaconHistory and stays. Whatever remains is sent to the server.
    Iterator<Beacon> itr = iBeacons.iterator();
    while (itr.hasNext()) {
      Beacon beacon = itr.next();
      String uuid = beacon.getId1().toUuidString();

      try {
        PinchBeacon pbeacon = this.beaconHistory.get(uuid);
        if (pbeacon != null) {
          // For example, with 30 seconds the window is 30000 ms: a beacon last seen 12000 ms ago
          // stays, and one last seen 45000 ms ago is removed.
          long expiredTime = rangingTimeSeconds * 1000;
          long currentTime = System.currentTimeMillis();
          long beaconSeenWithin = currentTime - pbeacon.getLastSeen();

          if (beaconSeenWithin < expiredTime) {
            Timber.d("Data should be sent for beacon " + uuid);
          } else {
            Timber.d("Ranging time passed for this beacon " + uuid);
            // This removes from the caller's collection, not from beaconHistory. It needs a
            // collection that supports Iterator.remove; if that throws, the outer catch logs it
            // and the beacon stays.
            itr.remove();
          }
          continue;
        } else {
          Timber.d("Creating new beacon with uuid " + uuid);
          // The UUID is passed as both of the first two arguments, while major and minor come from
          // id2 and id3.
          PinchBeacon newBeacon = new PinchBeacon(uuid, uuid,
              beacon.getId2().toInt(), beacon.getId3().toInt());

          try {
            PinchBeacon checkBeacon = this.beaconHistory.get(uuid);
            if (checkBeacon == null) {
              this.beaconHistory.put(uuid, newBeacon);
            }
          } catch (Exception ex) {
            Timber.e("Error in onBeaconsInRegion " + uuid, ex);
          }
        }
      } catch (Exception ex) {
        Timber.e("Error in onBeaconsInRegion", ex);
      }
    }
    // Skipped when filtering removed every beacon, so no server call is made for an empty set.
    if (!iBeacons.isEmpty()) {
      apiManager.registerBeacons(iBeacons, region, new RegisterBeaconTask.IBeaconData() {
        @Override
        public void onData(Campaign data) {
          if (data != null) {
            // Status 0 is reported for every campaign returned. Status 6 and processCampaign
            // follow only when the message id differs from the current campaign's, so a repeat of
            // the same message is not processed again.
            apiManager.registerCampaignStatus(data.getMessageId(), 0);

            if (campaign == null || !data.getMessageId().equals(campaign.getMessageId())) {
              apiManager.registerCampaignStatus(data.getMessageId(), 6);

              processCampaign(data);
            }
          }
        }
      });
    }
  }

  /**
   * Push-delivered campaigns go through the same duplicate check as beacon campaigns, keyed on the
   * message id.
   */
  public void onEvent(GCMEvent event) {
    if (event.data != null) {
      apiManager.registerCampaignStatus(event.data.getMessageId(), 0);

      if (campaign == null || !event.data.getMessageId().equals(campaign.getMessageId())) {
        apiManager.registerCampaignStatus(event.data.getMessageId(), 6);
        processCampaign(event.data);
      }
    }
  }

  /**
   * Empties the saved campaign JSON and marks it opened, but leaves the in-memory campaign, so
   * pinchGetCurrentCampaign can still return it.
   */
  public void clearCampaign() {
    spManager.setBeaconData("");
    spManager.setCampaignOpened(true);
    Timber.d("Campaign data cleared");
  }

  /**
   * Unlike clearCampaign, this also drops the in-memory campaign and the last message id, so the
   * next campaign with any id passes the duplicate check.
   */
  private void clearLocalCampaign() {
    campaign = null;
    spManager.setBeaconData("");
    spManager.setLastMessageId(null);
  }

  /**
   * Marks permission as asked so start() skips PermissionActivity afterwards. true starts
   * detection unless it is already running; false stops it.
   */
  public void onEvent(OnPermissionChanged event) {
    spManager.setPermissionAsked(true);
    //start or stop the search
    if (event.data) {
      if (!detector.isRunning()) detector.startDetection();
    } else {
      detector.stopDetection();
    }
  }

  public void onEvent(OnCampaignDeleted event) {
    if (event.data) {
      clearLocalCampaign();
      Timber.d("Campaign deleted");
    }
  }

  public void onEvent(OnCampaignClosed event) {
    Timber.d("Campaign closed");
  }

  /**
   * The JSON is built before clearing. If no campaign is held, Gson serialises null as the text
   * "null".
   */
  public void onEvent(OnCampaignExpired event) {
    sendEvent("PinchEventOnCampaignExpired", new Gson().toJson(campaign));
    clearLocalCampaign();
    Timber.d("Campaign expired");
  }

  private Campaign campaign;

  /**
   * Replaces the in-memory campaign only; preferences are left as they were.
   */
  public void onEvent(OnCampaignReceived event) {
    campaign = event.data;
    Timber.d("Campaign received");
  }

  /**
   * The Bluetooth screen opens only when an adapter exists, Bluetooth is off, the registration
   * response asks for a prompt and the app is in the foreground.
   */
  public void onEvent(OnDeviceRegistered event) {
    // Prompt Bluetooth if not enabled on device
    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled() && event.data.isPromptBluetooth()) {
      if (isInforeground) {
        Intent bluetoothIntent = new Intent(context, BluetoothEnableActivity.class);
        bluetoothIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(bluetoothIntent);
      }
    }
    Timber.d("Device registered");
  }

  /**
   * Returns the campaign while its expiry is in the future. Otherwise it clears the field and the
   * saved JSON, so the final return yields null.
   */
  public Campaign pinchGetCurrentCampaign() {
    if (campaign != null) {
      long expireCheck = campaign.getMessageExpireDate();
      if (expireCheck > System.currentTimeMillis()) {
        return campaign;
      } else {
        campaign = null;
        spManager.setBeaconData("");
      }
    }
    return campaign;
  }

  /**
   * Does nothing without a campaign. Otherwise it opens CampaignActivity with the campaign and
   * reports status 1.
   */
  public void pinchOpenCampaign() {
    if (campaign != null) {

      Intent intent = new Intent(context, CampaignActivity.class);
      intent.putExtra("EXTRA_BEACON_DATA", campaign);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

      startActivity(intent);

      apiManager.registerCampaignStatus(campaign.getMessageId(), 1);
    }
  }

  /**
   * Runs the full pipeline, so server status reports and the listener event happen just as for a
   * real campaign.
   */
  public void pinchSimulateCampaign(Campaign campaign) {
    processCampaign(campaign);
  }

  /**
   * Resets both flags first, then normalises, stamps and saves the campaign before any
   * presentation, so the service and listener see the final expiry.
   */
  private void processCampaign(Campaign beaconData) {
    // reset campaign opened flag
    spManager.setCampaignOpened(false);

    // reset campaign notification sent flag
    spManager.setCampaignNotificationSent(false);

    // View type 0 switches off all three presentation flags before the campaign is saved.
    if (beaconData.getViewType() == 0) {
      beaconData.setShowCampOnAppForeground(false);
      beaconData.setShowCampOnAppLaunch(false);
      beaconData.setShowEventBubble(false);
    }

    // Turns the relative lifetime into an absolute time. At now plus 3600 seconds this gives now
    // plus 3600000 ms; the 1000L keeps the product in long arithmetic.
    beaconData.setMessageExpireDate(
        System.currentTimeMillis() + (beaconData.getMessageExpireSeconds() * 1000L));

    spManager.setBeaconData(new Gson().toJson(beaconData));
    this.campaign = beaconData;

    apiManager.registerCampaignStatus(beaconData.getMessageId(), 0);

    sendEvent("PinchEventOnCampaignReceived", new Gson().toJson(beaconData));

    service.setAction("com.selsaren.library.ACTION_START");
    service.putExtra("EXTRA_BEACON_DATA", beaconData);
    // Types 0 to 2 start the service with the campaign, and 0 also marks it opened. Type 3 opens
    // the campaign URL in an external viewer. Any other type presents nothing, but forwarding and
    // saving below still run.
    switch (beaconData.getViewType()) {
      case 0:
        spManager.setCampaignOpened(true);
        startService(service);
        break;
      case 1:
        startService(service);
        break;
      case 2:
        startService(service);
        break;
      case 3:
        // open the campaign URL outside the app
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(beaconData.getCampaignWebUrl()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        break;
      default:
        break;
    }
    // Each forward flag is checked on its own, and both use the same forward URL.
    if (beaconData.getForwardPrivateUserName()) {
      apiManager.registerPrivateUserName(beaconData.getForwardPrivateUrl());
    }
    if (beaconData.getForwardPrivateUserData()) {
      apiManager.registerPrivateUserData(beaconData.getForwardPrivateUrl());
    }

    // The last message id is saved once the campaign has been handled; clearLocalCampaign resets
    // it.
    spManager.setLastMessageId(beaconData.getMessageId());
    spManager.setBeaconData(new Gson().toJson(beaconData).toString());

    // Vibrate only if permission given
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) ==
        PackageManager.PERMISSION_GRANTED) {
      try {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(300);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Sends {"ModelName": modelName, "UserData": userdata} to the server.
   */
  public void pinchRegisterUserData(JsonObject userdata, String modelName) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
    JsonObject obj = new JsonObject();
    obj.addProperty("ModelName", modelName);
    obj.add("UserData", userdata);
    apiManager.registerUserData(obj);
  }

  /**
   * Unlike the JsonObject overload, this one has no API-level guard. getAsJsonObject throws
   * IllegalStateException when the string parses to something other than a JSON object.
   */
  public void pinchRegisterUserData(String userdata, String modelName) {
    JsonObject obj = new JsonObject();
    JsonElement modelElement = new JsonParser().parse(userdata);
    JsonObject originModel = modelElement.getAsJsonObject();
    obj.addProperty("ModelName", modelName);
    obj.add("UserData", originModel);
    apiManager.registerUserData(obj);
  }

  /**
   * Wraps the name as {"PinchUserName": userName} under the fixed model name "UserName".
   */
  public void pinchRegisterUserName(String userName) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
    JsonObject obj = new JsonObject();
    JsonObject udata = new JsonObject();
    udata.addProperty("PinchUserName", userName);
    obj.addProperty("ModelName", "UserName");
    obj.add("UserData", udata);
    apiManager.registerUserData(obj);
  }

  /**
   * These post to the bus instead of calling handlers directly, so every subscriber, this instance
   * included, receives the event.
   */
  public void pinchCloseCampaign() {
    eventBus.post(new OnCampaignClosed(true));
  }

  public void pinchDeleteCampaign() {
    eventBus.post(new OnCampaignDeleted(true));
  }

  /**
   * User in region of beacons
   */
  @Override
  public void onEnterRegion(Region region) {
    // History is reset on entry so beacons from an earlier visit count as new.
    clearBeacons();
    apiManager.registerRegionState(true, region);
  }

  /**
   * Beacon region lost
   */
  @Override
  public void onExitRegion(Region region) {
    clearBeacons();
    apiManager.registerRegionState(false, region);
  }

  /**
   * Beacon state changed
   */
  @Override
  public void onRegionStateChanged(int state, Region region) {
    // Only state 1 counts as inside; every other value is reported as outside.
    apiManager.registerRegionState((state == 1), region);
    clearBeacons();
  }

  /**
   * PermissionActivity is shown only when permission was never asked and the HandleAuthorization
   * setting is the string "true"; otherwise detection starts directly.
   */
  public void start() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;

    if (!spManager.getPermissionAsked() &&
        this.util.setupSetting(context, "HandleAuthorization").equals("true")) {

      Intent intent = new Intent(context, PermissionActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } else {
      detector.startDetection();
    }
  }

  @Override
  public void clear() {
    clear(false);
  }

  /**
   * clear(false) only stops detection. clear(true) also wipes preferences and API state and
   * unregisters from the bus, so onEvent handlers stop firing while the instance stays in place.
   */
  public void clear(boolean clearAll) {
    // Stops beacon detection
    detector.stopDetection();

    if (clearAll) {
      spManager.clear();
      apiManager.clear();

      eventBus.unregister(this);
    }
  }

  /**
   * Stop beacon detecting
   */
  public void stopDetection() {
    detector.stopDetection();
  }

  /**
   * Every service start carries the current foreground state.
   */
  private void startService(Intent intent) {
    intent.putExtra("EXTRA_FOREGROUND", isInforeground);
    context.startService(intent);
  }

  private void startActivity(Intent intent) {
    context.startActivity(intent);
  }

  /**
   * Set resource Id of drawable that will be used as notification small icon
   *
   * @param resId
   */
  public void setNotificationResId(int resId) { PinchManager.notificationResId = resId; }

  /**
   * Main Pinch event sender. Returns pinch event name
   * and additional data that may be used in some cases
   *
   * @param event event name
   * @param data  additional data or null
   */
  public void sendEvent(String event, String data) {
    // Events are dropped silently while no listener is set.
    if (listener != null) {
      Timber.d("New event ~ " + event + " ~ data ~ " + data);
      listener.onEvent(event, data);
    }
  }

  /**
   * All events will be sent in listener onEvent method
   *
   * @param listener pinch event listener @see PinchEventListener
   */
  public void setListener(PinchEventListener listener) {
    this.listener = listener;
  }

  public void setDebug(boolean debug) {
    DEBUG = debug;

    // Debug logging is switched on by planting a DebugTree; passing false does not remove one.
    if (debug) { Timber.plant(new Timber.DebugTree()); }
  }

  /**
   * Requires Play Services. With a valid cached id, the device is registered and the token sent
   * right away. Otherwise registration runs in the background.
   */
  public void registerGcm() {
    if (checkPlayServices()) {
      regid = getRegistrationId();
      if (regid.isEmpty()) {
        registerInBackground();
      } else {
        PinchUtil.getAndroidId(context);
        // The second argument reports whether Bluetooth exists and is currently on.
        apiManager.registerDevice(idfa, (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) ? true : false);
        apiManager.updateGcmToken(regid);
      }
    }
  }

  /**
   * Any exception from the availability check is treated as Play Services being unavailable.
   */
  private boolean checkPlayServices() {
    try {
      GoogleApiAvailability api = GoogleApiAvailability.getInstance();
      int resultCode = api.isGooglePlayServicesAvailable(context);
      if (resultCode == ConnectionResult.SUCCESS) {
        return true;
      } else return false;
    } catch (Exception e) {
      return false;
    }
  }

  private void registerInBackground() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        try {
          apiManager.registerDevice(idfa, (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) ? true : false);
          Thread.sleep(30000);

          try {
            if (gcm == null) {
              gcm = GoogleCloudMessaging.getInstance(context);
            }
            regid = gcm.register("YOUR_GCM_SENDER_ID");
            storeRegistrationId(regid);
            Timber.e(spManager.getPinchId());
            apiManager.updateGcmToken(regid);
          } catch (Exception ex) {
            Log.e("PINCH", "Error in register in Background", ex);
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        return null;
      }
      // on the pool: its 30-second wait would hold up the app's own tasks on the serial executor
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);

  }

  /**
   * Stores the registration ID and the app versionCode in the application's
   * {@code SharedPreferences}.
   *
   * @param regId   registration ID
   */
  private void storeRegistrationId(String regId) {
    // The version stored with the id lets getRegistrationId discard it after an app upgrade.
    final int appVersion = getAppVersion();
    spManager.setRegistrationId(regId);
    spManager.setAppVersion(appVersion);
  }

  /**
   * Returns an empty string when nothing is stored or the app version has changed, which makes
   * registerGcm register again.
   */
  private String getRegistrationId() {
    String registrationId = spManager.getRegistrationId();
    if (registrationId.isEmpty()) {
      return "";
    }
    // Check if app was updated; if so, it must clear the registration ID
    // since the existing regID is not guaranteed to work with the new
    // app version.
    int registeredVersion = spManager.getAppVersion();
    int currentVersion = getAppVersion();
    if (registeredVersion != currentVersion) {
      Timber.d("App version changed.");
      return "";
    }
    return registrationId;
  }

  public void setHostAppActivity(Class<? extends Activity> activity) {
    this.hostAppActivity = activity;
  }

  public Class<? extends Activity> getHostAppActivity() {
    return this.hostAppActivity;
  }

  /**
   * @return Application's version code from the {@code PackageManager}.
   */
  private int getAppVersion() {
    // Looks up this app's own package, so a NameNotFoundException is turned into an unchecked
    // exception.
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // should never happen
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  public void setWebViewMarginTop(int marginTop) {
    if (spManager != null) {
      spManager.setWebViewMarginTop(marginTop);
    }
  }

  public void setUrlScheme(String urlScheme) {
    if (spManager != null) {
      spManager.setUrlScheme(urlScheme);
    }
  }
}

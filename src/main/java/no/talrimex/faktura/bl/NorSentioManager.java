/*
 * Configures and drives a single PinchManager for campaigns, relaying its events to tracking
 * actions and to one registered campaign listener. The constructor sets debug mode, the
 * notification icon, a URL scheme built from string resources and GCM registration, then installs
 * an event listener. Received, deleted and region-state events all lead to sendCampaingChanges,
 * which reads the current campaign and tells the listener whether to show or drop it. start()
 * starts the PinchManager only when every permission in PERMISSION_ARRAY is granted, and the
 * opt-out flag lives in PreferencesConnector.
 */
package no.talrimex.faktura.bl;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.selsaren.library.api.dto.beacon.Campaign;
import com.selsaren.library.listener.PinchEventListener;
import com.selsaren.library.manager.PinchManager;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.norsentio.UserData;
import no.talrimex.faktura.data.norsentio.UserState;
import no.talrimex.faktura.util.logging.Log;

public class NorSentioManager {

    /**
     * Every entry must be granted before start() will start the PinchManager;
     * getNotGrantedPermissions reports missing ones in this order.
     */
    private static final String[] PERMISSION_ARRAY = new String[]{Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Event names compared with the string passed to onEvent; any other name is only logged.
     */
    private static final String CAMPAIGN_RECEIVED = "PinchEventOnCampaignReceived";
    private static final String CAMPAIGN_OPENED = "PinchEventOnCampaignOpened";
    private static final String CAMPAIGN_CLOSED = "PinchEventOnCampaignClosed";
    private static final String CAMPAIGN_DELETED = "PinchEventOnCampaignDeleted";
    private static final String REGISTER_REGION_STATE = "registerRegionState";

    public interface OnCurrentCampaignChangedListener {
        void onCampaignReceived(Campaign campaign);

        void onCampaignDeleted();
    }

    /**
     * At most one listener is held; setting a new one replaces the previous, and null stops
     * campaign updates.
     */
    private OnCurrentCampaignChangedListener mOnCurrentCampaignChangedListener;

    public final PinchManager pinchManager;

    private static NorSentioManager sInstance;

    private NorSentioManager() {
        pinchManager = new PinchManager();
        final Context context = TelenorApplication.getTelenorApplicationContext();
        pinchManager.setDebug(TelenorApplication.isDevMode());
        pinchManager.setNotificationResId(R.drawable.icon_norsetion_notification);
        pinchManager.init(TelenorApplication.getTelenorApplicationContext());
        pinchManager.setWebViewMarginTop(30);
        // Builds a URI from just a scheme and an authority read from resources and hands its
        // string form to PinchManager as the URL scheme.
        Uri uri = new Uri.Builder().scheme(context.getString(R.string.pinch_scheme))
                .authority(context.getString(R.string.pinch_host)).build();
        pinchManager.setUrlScheme(uri.toString());
        pinchManager.registerGcm();
        pinchManager.setListener(new PinchEventListener() {
            @Override
            public void onEvent(String event, final String payload) {
                Log.d("Pinch: " + event + " --- " + payload);

                // Opened and closed events are only tracked; received and deleted are tracked and
                // also push the current campaign state, and region-state changes push it without
                // tracking.
                if (CAMPAIGN_RECEIVED.equals(event)) {
                    OmnitureManager.getActionBuilder().setName(R.string.tracking_action_norsentio_campaign_received).build().send();
                    sendCampaingChanges();
                } else if (CAMPAIGN_OPENED.equals(event)) {
                    OmnitureManager.getActionBuilder().setName(R.string.tracking_action_norsentio_campaign_opened).build().send();

                } else if (CAMPAIGN_CLOSED.equals(event)) {
                    OmnitureManager.getActionBuilder().setName(R.string.tracking_action_norsentio_campaign_closed).build().send();
                } else if (CAMPAIGN_DELETED.equals(event)) {
                    OmnitureManager.getActionBuilder().setName(R.string.tracking_action_norsentio_campaign_deleted).build().send();
                    sendCampaingChanges();
                } else if (REGISTER_REGION_STATE.equals(event)) {
                    sendCampaingChanges();
                }
            }
        });
    }

    public static NorSentioManager getInstance() {
        if (sInstance == null) {
            sInstance = new NorSentioManager();
        }
        return sInstance;
    }

    public void start() {
        List<String> permissions = getNotGrantedPermissions(TelenorApplication.getTelenorApplicationContext());
        // Any missing permission makes this a no-op, with nothing logged here beyond the
        // per-permission lines.
        if (permissions.size() == 0) {
            pinchManager.start();
        }
    }

    public boolean isAvailable() {
        return Build.VERSION.SDK_INT >= 18;
    }

    public void sendUserData(UserData userData) {
        // The class's simple name is passed as the second argument, so UserData and UserState
        // registrations are labelled by their type; toJsonObject runs a second time for the log
        // line.
        pinchManager.pinchRegisterUserData(userData.toJsonObject(), userData.getClass().getSimpleName());
        Log.d("NorSentio, send user data: " + userData.toJsonObject().toString() + " " + userData.getClass().getSimpleName());
    }

    public void sendUserStatus(UserState userData) {
        pinchManager.pinchRegisterUserData(userData.toJsonObject(), userData.getClass().getSimpleName());
        Log.d("NorSentio, send user data: " + userData.toJsonObject().toString() + " " + userData.getClass().getSimpleName());
    }

    public void clear() {
        Log.d("NorSentio.clear");
        pinchManager.clear();
    }

    public void deleteCampaign() {
        pinchManager.pinchDeleteCampaign();
    }

    public void onResume() {
        pinchManager.onResume();
    }

    public void onPause() {
        pinchManager.onPause();
    }

    public void setOnCurrentCampaignChangedListener(OnCurrentCampaignChangedListener l) {
        mOnCurrentCampaignChangedListener = l;
        // Pushes the current state at once, so a newly attached listener does not wait for the
        // next event.
        sendCampaingChanges();
    }

    public void openCampaign() {
        pinchManager.pinchOpenCampaign();
    }

    private void sendCampaingChanges() {
        // A campaign whose show-event-bubble flag is false is treated like no campaign, and the
        // listener gets onCampaignDeleted.
        Campaign currentCampaing = pinchManager.pinchGetCurrentCampaign();
        if (mOnCurrentCampaignChangedListener != null) {
            if (currentCampaing != null && currentCampaing.getShowEventBubble()) {
                mOnCurrentCampaignChangedListener.onCampaignReceived(currentCampaing);
            } else {
                mOnCurrentCampaignChangedListener.onCampaignDeleted();
            }
        }
    }

    public void setOptOut(boolean optOut) {
        PreferencesConnector.getInstance().setNorSentioOptOut(optOut);
    }

    public boolean isOptOut() {
        return PreferencesConnector.getInstance().isNorSentioOptOut();
    }

    public void tryEnableBluetooth(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The first else pairs with the isEnabled check and the second with the null check, so a
        // null adapter only logs that the device lacks support.
        if (mBluetoothAdapter != null) if (!mBluetoothAdapter.isEnabled()) {
            Log.d("Bluetooth: try to enable");
            mBluetoothAdapter.enable();
        } else {
            Log.d("Bluetooth: already enabled");
        } else {
            Log.d("Bluetooth: device not supported");
        }
    }

    public List<String> getNotGrantedPermissions(Context context) {
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : PERMISSION_ARRAY) {
            // A permission counts as missing unless the check returns exactly PERMISSION_GRANTED.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
                Log.d("PERMISSION: " + permission + " not granted");
            } else {
                Log.d("PERMISSION: " + permission + " granted");
            }
        }
        return missingPermissions;
    }
}

/*
 * Bridges a VPN client library (UnifiedSdk) to React Native, exposing configuration, login,
 * start/stop, permission and network-list calls to JavaScript and sending VPN state changes back
 * as events. configureWithHostBaseURL must run first: through initHydraSdk it rebuilds the SDK
 * singleton, reports the current state, enables the VPN service component, creates the
 * notification channel and registers the state and call listeners, and then it loads the network
 * rules through updateCNL. Every later bridge method looks up the singleton again and resolves a
 * default value instead of failing when it is missing. The stored listeners and DNS address are
 * the only state shared between calls.
 */
package no.zensalia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import no.telvevo.ZensaLiaSpec;
import no.talrimex.faktura.R;

import unified.vpn.sdk.AFVpnService;
import unified.vpn.sdk.AuthMethod;
import unified.vpn.sdk.Callback;
import unified.vpn.sdk.ClientInfo;
import unified.vpn.sdk.Cnl;
import unified.vpn.sdk.CnlConfig;
import unified.vpn.sdk.CompletableCallback;
import unified.vpn.sdk.FireshieldConfig;
import unified.vpn.sdk.HydraResource;
import unified.vpn.sdk.HydraVpnTransportException;
import unified.vpn.sdk.PartnerApiException;
import unified.vpn.sdk.SdkInfo;
import unified.vpn.sdk.SdkNotificationConfig;
import unified.vpn.sdk.SessionConfig;
import unified.vpn.sdk.UnifiedSdk;
import unified.vpn.sdk.User;
import unified.vpn.sdk.VpnCallback;
import unified.vpn.sdk.VpnException;
import unified.vpn.sdk.VpnParams;
import unified.vpn.sdk.VpnPermissions;
import unified.vpn.sdk.VpnState;
import unified.vpn.sdk.VpnStateListener;

/**
 * Native module whose bridge methods override ZensaLiaSpec; results go back through Promise
 * objects and state events through emitOnVpnStateChanged, so each call either resolves, rejects or
 * waits on an SDK callback.
 */
public class ZensaLia extends ZensaLiaSpec {
    public static final String NAME = "ZensaLia";
    /**
     * Numeric state codes sent to JavaScript in the "state" field; every SDK state is collapsed
     * into one of these six values, with 0 used both for unmapped states and for failures.
     */
    static final int VPN_STATE_INVALID = 0;
    static final int VPN_STATE_CONNECTING = 1;
    static final int VPN_STATE_CONNECTED = 2;
    static final int VPN_STATE_DISCONNECTING = 3;
    static final int VPN_STATE_DISCONNECTED = 4;
    static final int VPN_STATE_REASSERTING = 5;
    /**
     * The same id is used when the channel is created and when both notifications are built, so
     * they only show with this channel's high importance and sound if the channel was created
     * first.
     */
    static final String IMPORTANT_NOTIFICATION_CHANNEL_ID = "important";
    static final String TAG = "ZensaLia";

    /**
     * Kept as fields so cleanupListeners can unregister the exact instances that initHydraSdk
     * registered.
     */
    private VpnStateListener vpnStateListener;
    private VpnCallback<Parcelable> vpnCallListener;
    /**
     * Null until configureWithHostBaseURL sets it; when non-null, startWithLocationCode uses it as
     * both primary and secondary DNS.
     */
    private String dnsAddress = null;

    /**
     * Returns null instead of throwing when the SDK singleton cannot be obtained, so callers can
     * turn a missing SDK into a default result.
     */
    private UnifiedSdk getUnifiedSdkInstance() {
        try {
            return UnifiedSdk.getInstance();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting UnifiedSdk instance", e);
            return null;
        }
    }

    public ZensaLia(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void configureWithHostBaseURL(String hostBaseURL, String carrierId, String phoneNumber, String notificationIconSrc, String partnerId, boolean debugLogging, String defaultLocationName, String dnsAddress, ReadableArray untrustedCellularNetworks, ReadableArray untrustedWifiNetworks, Promise promise) {
        // Stored before the SDK is built so that any later start call uses this DNS value; passing
        // null leaves the DNS fields of the session parameters unset.
        this.dnsAddress = dnsAddress;
        // Must run before the instance lookup below, because it clears and recreates the singleton
        // that the lookup returns.
        initHydraSdk(hostBaseURL, carrierId);

        if (debugLogging) {
            // Only raises verbosity; passing false does not lower a level set by an earlier call.
            UnifiedSdk.setLoggingLevel(Log.VERBOSE);
        }

        // The network rules need a live instance, so when none exists the update is skipped but
        // the promise still resolves true.
        UnifiedSdk sdk = getUnifiedSdkInstance();
        if (sdk != null) {
            updateCNL(untrustedCellularNetworks, untrustedWifiNetworks);
        } else {
            Log.w(TAG, "SDK not ready, skipping CNL update");
        }
        // Resolves as soon as the rule update has been requested; the clear and update inside
        // updateCNL finish asynchronously afterwards.
        promise.resolve(true);
    }

    @Override
    public void initialize() {
        // Errors from the base initialization are logged and swallowed so the module still loads.
        try {
            super.initialize();
        } catch (Exception e) {
            Log.e(TAG, "Error initializing VPN module", e);
        }
    }

    @Override
    public void invalidate() {
        try {
            super.invalidate();
            // Listeners are removed after the base cleanup; if super.invalidate throws, control
            // jumps to the catch and this line is skipped.
            cleanupListeners();
        } catch (Exception e) {
            Log.e(TAG, "Error during VPN module cleanup", e);
        }
    }

    /**
     * Returns the SSID of the current Wi-Fi connection, or null when there is no WifiManager, no
     * connection info, or an empty SSID.
     */
    private String getWifiName() {
        WifiManager wifiManager = (WifiManager) getReactApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && !TextUtils.isEmpty(info.getSSID())) {
                return info.getSSID();
            }
        }
        return null;

    }

    /**
     * Creates the SDK for the given base URL and carrier, reports the current VPN state, enables
     * the VPN service component, creates the notification channel and registers the two listeners.
     */
    private void initHydraSdk(String baseUrlString, String carrierId) {
        final ClientInfo clientInfo = ClientInfo.newBuilder()
                .addUrl(baseUrlString)
                .carrierId(carrierId)
                .build();
        // Clearing first makes the new ClientInfo take effect even if an instance was built by an
        // earlier configure call.
        UnifiedSdk.clearInstances();
        UnifiedSdk.getInstance(clientInfo);

        // Get initial VPN state
        UnifiedSdk.getVpnState(new Callback<VpnState>() {
            @Override
            public void success(@NonNull final VpnState vpnState) {
                // Starts as VPN_STATE_INVALID, so any state not listed in the switch is reported
                // as 0.
                int state = VPN_STATE_INVALID;
                switch (vpnState) {
                    case CONNECTING_CREDENTIALS:
                    case CONNECTING_PERMISSIONS:
                    case CONNECTING_VPN: {
                        state = VPN_STATE_CONNECTING;
                        break;
                    }
                    case CONNECTED: {
                        state = VPN_STATE_CONNECTED;
                        break;
                    }
                    // PAUSED is reported as disconnected (4) and, below, IDLE as reasserting (5);
                    // JavaScript receives only these codes, not the SDK names.
                    case PAUSED: {
                        state = VPN_STATE_DISCONNECTED;
                        break;
                    }
                    case DISCONNECTING: {
                        state = VPN_STATE_DISCONNECTING;
                        break;
                    }
                    case IDLE: {
                        state = VPN_STATE_REASSERTING;
                        break;
                    }
                }
                sendStatusChanged(state);
            }

            @Override
            public void failure(@NonNull final VpnException error) {
                // A failed state query still emits an event, so JavaScript always gets an initial
                // state after configuration.
                sendStatusChanged(VPN_STATE_INVALID);
            }
        });

        // enable vpn service
        final Context context = getReactApplicationContext();
        final PackageManager packageManager = context.getPackageManager();
        final ComponentName componentName = new ComponentName(context, AFVpnService.class);
        // Enables the SDK's VPN service component in the manifest; DONT_KILL_APP keeps the running
        // app process alive while the setting changes.
        packageManager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
        );
        // create notification channel
        initNotificationChannel(context);
        // add VPN state listeners
        vpnStateListener = new VpnStateListener() {
            @Override
            public void vpnStateChanged(@NonNull VpnState vpnState) {
                try {
                    // Uses the same state mapping as the initial query above, so live events and
                    // the first event share one numbering.
                    int state = VPN_STATE_INVALID;
                    switch (vpnState) {
                        case CONNECTING_CREDENTIALS:
                        case CONNECTING_PERMISSIONS:
                        case CONNECTING_VPN: {
                            state = VPN_STATE_CONNECTING;
                            break;
                        }
                        case CONNECTED: {
                            state = VPN_STATE_CONNECTED;
                            break;
                        }
                        case PAUSED: {
                            state = VPN_STATE_DISCONNECTED;
                            break;
                        }
                        case DISCONNECTING: {
                            state = VPN_STATE_DISCONNECTING;
                            break;
                        }
                        case IDLE: {
                            state = VPN_STATE_REASSERTING;
                            break;
                        }
                    }
                    sendStatusChanged(state);

                    // The VPN-on notification is only posted while the tunnel is being set up or
                    // is connected, and only when a Wi-Fi SSID is available.
                    if (vpnState.equals(VpnState.CONNECTING_VPN) || vpnState.equals(VpnState.CONNECTED)) {
                        // check if we have a wifi name (connected to a network) before showing the notification
                        String wifiName = getWifiName();
                        // Returning here skips just the notification; the state event has already
                        // been sent.
                        if (wifiName == null || wifiName.isEmpty()) {
                            return;
                        }
                        NotificationManager notificationManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            // Notification id 1 is shared with the block alert, so whichever is
                            // posted last replaces the other.
                            notificationManager.notify(1, buildVpnOnNotification(context));
                        }
                    }
                } catch (Exception e) {
                    // Any failure while mapping or notifying is reported as state 0; the nested
                    // try keeps a failing emit from escaping into the SDK's callback thread.
                    try {
                        sendStatusChanged(VPN_STATE_INVALID);
                    } catch (Exception statusEx) {
                        Log.e(TAG, "Failed to send invalid state", statusEx);
                    }
                }
            }

            @Override
            public void vpnError(@NonNull VpnException error) {
                Log.e(TAG, error.toString());
                try {
                    // Errors reported by the SDK are written to a log file; exceptions thrown
                    // while doing so are logged and dropped.
                    handleError(error);
                } catch (Exception e) {
                    Log.e(TAG, "Error in VPN error handler", e);
                }
            }
        };

        UnifiedSdk.addVpnStateListener(vpnStateListener);

        // Receives SDK callbacks; only HydraResource events whose action is BLOCK produce a
        // notification naming the blocked resource, and every other parameter is ignored.
        vpnCallListener = (param) -> {
            try {
                if (param instanceof HydraResource) {
                    final HydraResource hydraResource = (HydraResource) param;
                    final String domain = hydraResource.getResource();
                    final HydraResource.ResourceAct action = hydraResource.getResourceAct();
                    if (action == HydraResource.ResourceAct.BLOCK) {
                        NotificationManager notificationSystemService =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationSystemService != null) {
                            // Uses id 1, so a new block alert replaces the previous alert or the
                            // VPN-on notification instead of stacking.
                            notificationSystemService.notify(1, buildFireShieldAlertNotification(context, domain));
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in VPN call listener", e);
            }
        };

        UnifiedSdk.addVpnCallListener(vpnCallListener);
        // Turns off the SDK's own notification, leaving the two notifications built by this class
        // as the only ones shown.
        UnifiedSdk.update(SdkNotificationConfig.disabledNotification());
    }

    private void initNotificationChannel(Context context) {
        // Sound taken from a raw resource of the app package; the two notification builders build
        // the same URI.
        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.telenor_long);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel importantChannel = new NotificationChannel(
                IMPORTANT_NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.notification_channel_name_important),
                NotificationManager.IMPORTANCE_HIGH
        );
        importantChannel.setDescription(context.getString(R.string.notification_channel_description_important));
        importantChannel.setSound(uri, null);
        // NotificationChannel needs API 26 or later; calling this again with the same id does not
        // change the sound of a channel that already exists.
        notificationManager.createNotificationChannel(importantChannel);
    }

    private void sendStatusChanged(int state) {
        // Payload sent to JavaScript: the numeric state plus the time it was sent.
        WritableMap data = Arguments.createMap();
        data.putInt("state", state);
        // Milliseconds are passed as a double because WritableMap has no long setter; a value such
        // as 1700000000000 ms is still represented exactly.
        data.putDouble("timestamp", System.currentTimeMillis());
        emitOnVpnStateChanged(data);
    }

    private void cleanupListeners() {
        // Each listener is removed and nulled separately, so calling this twice, or before
        // initHydraSdk, does nothing.
        try {
            if (vpnStateListener != null) {
                UnifiedSdk.removeVpnStateListener(vpnStateListener);
                vpnStateListener = null;
            }
            if (vpnCallListener != null) {
                UnifiedSdk.removeVpnCallListener(vpnCallListener);
                vpnCallListener = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "Error cleaning up listeners", e);
        }
    }

    /**
     * Replaces the SDK's network rule list: it clears the current list and, once that completes,
     * builds and uploads a new one from the two arrays.
     */
    private void updateCNL(ReadableArray untrustedCellularNetworks, ReadableArray untrustedWifiNetworks) {
        try {
            UnifiedSdk sdk = getUnifiedSdkInstance();
            if (sdk == null) return;

            Cnl cnl = sdk.getCnl();
            // The new list is built inside complete(), so it is only uploaded after the clear has
            // finished and cannot be wiped by it.
            cnl.clear(new CompletableCallback() {
                @Override
                public void complete() {
                    // Order of rules: one MOBILE rule with action DISABLE, then one WIFI rule with
                    // action ENABLE per non-null entry of the first array, then WIFI rules with
                    // action DISABLE. For example, first array ["A"] and empty second array give
                    // three rules: MOBILE DISABLE, WIFI "A" ENABLE, and the single default WIFI
                    // DISABLE.
                    List<CnlConfig> cnlConfigs = new ArrayList<>();

                    // Disable VPN on cellular networks
                    cnlConfigs.add(
                            new CnlConfig(
                                    CnlConfig.Type.MOBILE,
                                    Collections.singletonList(""),
                                    Collections.singletonList(""),
                                    CnlConfig.Action.DISABLE,
                                    CnlConfig.Authorized.UNKNOWN
                            )
                    );

                    // Enable VPN on selected WiFi networks
                    for (int i = 0; i < untrustedCellularNetworks.size(); i++) {
                        // Null entries are skipped, so the number of rules can be smaller than the
                        // array size.
                        String networkName = untrustedCellularNetworks.getString(i);
                        if (networkName != null) {
                            cnlConfigs.add(
                                    new CnlConfig(
                                            CnlConfig.Type.WIFI,
                                            List.of(networkName),
                                            Collections.singletonList(""),
                                            CnlConfig.Action.ENABLE,
                                            CnlConfig.Authorized.UNKNOWN
                                    )
                            );
                        }
                    }

                    // Add wifi CNL config based on trusted WiFi networks
                    if (untrustedWifiNetworks.size() > 0) {
                        for (int i = 0; i < untrustedWifiNetworks.size(); i++) {
                            String networkName = untrustedWifiNetworks.getString(i);
                            if (networkName != null) {
                                cnlConfigs.add(
                                        new CnlConfig(
                                                CnlConfig.Type.WIFI,
                                                List.of(networkName),
                                                Collections.singletonList(""),
                                                CnlConfig.Action.DISABLE,
                                                CnlConfig.Authorized.UNKNOWN
                                        )
                                );
                            }
                        }
                    } else {
                        cnlConfigs.add(
                                new CnlConfig(
                                        CnlConfig.Type.WIFI,
                                        Collections.singletonList(""),
                                        Collections.singletonList(""),
                                        CnlConfig.Action.DISABLE,
                                        CnlConfig.Authorized.UNKNOWN
                                )
                        );
                    }


                    // CompletableCallback.EMPTY ignores the upload result, so a failed update
                    // produces no log, file or event.
                    cnl.updateList(cnlConfigs, CompletableCallback.EMPTY);
                }

                @Override
                public void error(@NonNull VpnException error) {
                    Log.e(TAG, error.toString());
                    // A failed clear is logged and written to an error file, and no new list is
                    // uploaded.
                    handleError(error);
                }
            });
        } catch (Exception e) {
            // Only catches exceptions thrown while starting the clear; failures reported later
            // arrive through error() above.
            Log.e(TAG, "Error updating CNL", e);
        }
    }

    /**
     * Builds the alert for a blocked resource; tapping it opens a view intent whose URI carries
     * the domain, appended as given, in the blockedItem query parameter.
     */
    private Notification buildFireShieldAlertNotification(Context context, String domain) {
        final Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(
                        "mitttelenor://safe-surf-warning-page?blockedItem=" + domain
                ));
        // FLAG_ACTIVITY_NEW_TASK is set because the activity is started from a PendingIntent
        // outside any activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.telenor_long);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, IMPORTANT_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.safe_fireshield_alert_notification_title))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.notification_s)
                .setContentText(context.getString(R.string.safe_fireshield_alert_notification_description))
                .setOnlyAlertOnce(true)
                .setSound(uri)
                .setContentIntent(
                        PendingIntent.getActivity(
                                context, 0, // requestCode
                                intent,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                        )
                );

        return builder.build();
    }

    /**
     * Builds the notification shown while the VPN is up on Wi-Fi; it uses the same channel, icon,
     * sound and one-shot tap behaviour as the block alert but opens a fixed URI.
     */
    private Notification buildVpnOnNotification(Context context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(
                        "mitttelenor://security/safe-overview"
                ));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.telenor_long);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, IMPORTANT_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.safe_wifi_notification_title))
                .setContentText(context.getString(R.string.safe_wifi_notification_body))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.notification_s)
                .setOnlyAlertOnce(true)
                .setSound(uri)
                .setContentIntent(
                        PendingIntent.getActivity(
                                context, 0, // requestCode
                                intent,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                        )
                );

        return builder.build();
    }

    /**
     * Logs the error and saves its message plus any transport code or partner API content to a new
     * file in the app's internal files directory.
     */
    private void handleError(Throwable e) {
        Log.w(TAG, e);

        // A random UUID gives every call its own file, such as vpn_error_<uuid>.txt, so earlier
        // files are never overwritten and keep accumulating.
        String logId = UUID.randomUUID().toString();
        ReactApplicationContext context = getReactApplicationContext();
        File file = new File(context.getFilesDir(), "vpn_error_" + logId + ".txt");
        String error = "Message: " + e.getMessage();
        // Both checks run independently, so an exception matching both types would add both lines.
        if (e instanceof HydraVpnTransportException) {
            error += "\nHydraTransportException: " + ((HydraVpnTransportException) e).getCode();
        }
        if (e instanceof PartnerApiException) {
            error += "\nPartnerApiException: " + ((PartnerApiException) e).getContent();
        }

        Log.w(TAG, error);

        try (FileOutputStream stream = new FileOutputStream(file)) {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            stream.write(error.getBytes());
        } catch (FileNotFoundException e1) {
            // Write failures are logged only; the caller is never told that the file was not
            // saved.
            Log.w(TAG, "File not found", e1);
        } catch (IOException e1) {
            Log.w(TAG, "IO Exception", e1);
        }
    }

    @Override
    public boolean isProfileInstalled() {
        try {
            return VpnPermissions.granted();
        } catch (IllegalStateException e) {
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error checking VPN permissions", e);
            return false;
        }
    }

    @Override
    public void installProfile(final Promise promise) {
        try {
            // Resolves true once the user grants VPN permission; any refusal or error reported by
            // the SDK rejects with code VPN_PERMISSION_ERROR.
            VpnPermissions.request(new CompletableCallback() {
                @Override
                public void complete() {
                    promise.resolve(true);
                }

                @Override
                public void error(@NonNull VpnException e) {
                    promise.reject("VPN_PERMISSION_ERROR", e.getLocalizedMessage(), e);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error requesting VPN permissions", e);
            promise.reject("VPN_PERMISSION_ERROR", "Failed to request VPN permissions", e);
        }
    }

    @Override
    public void logout(final Promise promise) {
        // Logs out of the backend and then stops the tunnel if it is connected; resolves false
        // when no SDK instance exists.
        try {
            final UnifiedSdk instance = getUnifiedSdkInstance();
            if (instance == null) {
                promise.resolve(false);
                return;
            }

            // Listeners are removed before logout, so no state events or notifications follow, and
            // they stay removed until configureWithHostBaseURL runs again.
            cleanupListeners();

            instance.getBackend().logout(new CompletableCallback() {
                @Override
                public void complete() {
                    UnifiedSdk.getVpnState(new Callback<VpnState>() {
                        @Override
                        public void success(@NonNull final VpnState vpnState) {
                            // Only a CONNECTED tunnel is stopped; any other state, or a failed
                            // state query, resolves true without stopping anything.
                            if (vpnState == VpnState.CONNECTED) {
                                instance.getVpn().stop("m_other", new CompletableCallback() {
                                    @Override
                                    public void complete() {
                                        promise.resolve(true);
                                    }

                                    @Override
                                    public void error(@NonNull final VpnException e) {
                                        // A failed stop after a successful logout resolves false
                                        // rather than rejecting.
                                        promise.resolve(false);
                                    }
                                });
                            } else {
                                promise.resolve(true);
                            }
                        }

                        @Override
                        public void failure(@NonNull final VpnException e) {
                            promise.resolve(true);
                        }
                    });
                }

                @Override
                public void error(@NonNull final VpnException e) {
                    // A backend logout failure rejects with the exception's localized message
                    // under code "ZensaLia".
                    promise.reject("ZensaLia", Objects.requireNonNull(e.getLocalizedMessage()));
                }
            });
        } catch (Exception e) {
            promise.reject("ZensaLia", "Error during VPN logout", e);
        }
    }

    @Override
    public void updateNetworkList(ReadableArray cellularNetworks, ReadableArray wifiNetworks, final Promise promise) {
        try {
            // Resolves true once the update has been requested; the clear and upload in updateCNL
            // finish later, and their errors do not reach this promise.
            updateCNL(cellularNetworks, wifiNetworks);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @Override
    public boolean isLoggedIn() {
        // Returns false both when no SDK exists and when the backend query throws, so false does
        // not distinguish "logged out" from "unavailable".
        try {
            UnifiedSdk sdk = getUnifiedSdkInstance();
            if (sdk == null) return false;
            return sdk.getBackend().isLoggedIn();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void getCarrierId(final Promise promise) {
        // Never rejects: a missing SDK, a failed info request or an exception all resolve null.
        try {
            UnifiedSdk sdk = getUnifiedSdkInstance();
            if (sdk == null) {
                promise.resolve(null);
                return;
            }

            sdk.getInfo(new Callback<SdkInfo>() {
                @Override
                public void success(@NonNull SdkInfo sdkInfo) {
                    promise.resolve(sdkInfo.getCarrierId());
                }

                @Override
                public void failure(@NonNull VpnException e) {
                    promise.resolve(null);
                }
            });
        } catch (Exception e) {
            promise.resolve(null);
        }
    }

    @Override
    public void getDeviceIdentifier(final Promise promise) {
        // Same pattern as getCarrierId, but resolves the device id from the SDK info.
        try {
            UnifiedSdk sdk = getUnifiedSdkInstance();
            if (sdk == null) {
                promise.resolve(null);
                return;
            }

            sdk.getInfo(new Callback<SdkInfo>() {
                @Override
                public void success(@NonNull SdkInfo sdkInfo) {
                    promise.resolve(sdkInfo.getDeviceId());
                }

                @Override
                public void failure(@NonNull VpnException e) {
                    promise.resolve(null);
                }
            });
        } catch (Exception e) {
            promise.resolve(null);
        }
    }

    @Override
    public void loginWithToken(String hydraToken, final Promise promise) {
        try {
            UnifiedSdk sdk = getUnifiedSdkInstance();
            if (sdk == null) {
                promise.resolve(false);
                return;
            }

            // A null or empty token selects anonymous login; otherwise the token is sent as a
            // custom auth method with a fixed provider name.
            AuthMethod method = (hydraToken == null || hydraToken.isEmpty()) ? AuthMethod.anonymous() : AuthMethod.custom(hydraToken, "telenor");
            sdk.getBackend().login(method, new Callback<User>() {
                @Override
                public void success(@NonNull User user) {
                    promise.resolve(true);
                }

                @Override
                public void failure(@NonNull VpnException e) {
                    // Login failures reject with the SDK exception itself, while exceptions thrown
                    // synchronously use code "ZensaLia".
                    promise.reject(e);
                }
            });
        } catch (Exception e) {
            promise.reject("ZensaLia", "Error during VPN login", e);
        }
    }

    @Override
    public void startWithLocationCode(String locationCode, final Promise promise) {
        // Starts a session on the hydra transport with Fireshield enabled and the stored DNS;
        // resolves with the given location code once the SDK reports completion.
        try {
            UnifiedSdk sdk = getUnifiedSdkInstance();
            if (sdk == null) {
                promise.resolve(null);
                return;
            }

            VpnParams.Builder vpnParams = VpnParams.newBuilder();
            // Fireshield is always enabled, which is what makes BLOCK events reach
            // vpnCallListener.
            FireshieldConfig.Builder fireshieldConfigBuilder = new FireshieldConfig.Builder().enabled(true);
            if (dnsAddress != null) {
                vpnParams.dns1(dnsAddress);
                vpnParams.dns2(dnsAddress);
            }
            SessionConfig sessionConfig = new SessionConfig.Builder()
                    .withReason("m_ui")
                    .withLocation("")
                    .withVpnParams(vpnParams.build())
                    .withFireshieldConfig(fireshieldConfigBuilder.build())
                    .withTransport("hydra")
                    .build();

            sdk.getVpn().start(sessionConfig, new CompletableCallback() {
                @Override
                public void complete() {
                    // The location code is not used in the session config; it is only returned to
                    // the caller so the JavaScript side gets back the value it passed.
                    promise.resolve(locationCode);
                }

                @Override
                public void error(@NonNull VpnException e) {
                    // Start failures are written to an error file and then reject with the SDK
                    // exception.
                    handleError(e);
                    promise.reject(e);
                }
            });
        } catch (Exception e) {
            promise.reject("ZensaLia", "Error starting VPN", e);
        }
    }

    @Override
    public void stop(final Promise promise) {
        // Stops the tunnel unless the SDK reports IDLE; a missing SDK resolves null, while the
        // other non-error outcomes resolve true.
        try {
            final UnifiedSdk instance = getUnifiedSdkInstance();
            if (instance == null) {
                promise.resolve(null);
                return;
            }

            UnifiedSdk.getVpnState(new Callback<VpnState>() {
                @Override
                public void success(@NonNull final VpnState vpnState) {
                    if (vpnState != VpnState.IDLE) {
                        instance.getVpn().stop("m_ui", new CompletableCallback() {
                            @Override
                            public void complete() {
                                promise.resolve(true);
                            }

                            @Override
                            public void error(@NonNull VpnException e) {
                                handleError(e);
                                promise.reject("ZensaLia", Objects.requireNonNull(e.getLocalizedMessage()));
                            }
                        });
                    } else {
                        promise.resolve(true);
                    }
                }

                @Override
                public void failure(@NonNull final VpnException e) {
                    // A failed state query is treated as already stopped and resolves true.
                    promise.resolve(true);
                }
            });
        } catch (Exception e) {
            promise.reject("ZensaLia", "Error stopping VPN", e);
        }
    }

    @Override
    public void getStartVpnTimestamp(final Promise promise) {
        // Resolves the session start time from the SDK as a double, since the bridge has no long
        // type, or null on any failure.
        try {
            UnifiedSdk sdk = getUnifiedSdkInstance();
            if (sdk == null) {
                promise.resolve(null);
                return;
            }

            sdk.getVpn().getStartTimestamp(new Callback<Long>() {
                @Override
                public void success(@NonNull Long ts) {
                    promise.resolve(ts.doubleValue());
                }

                @Override
                public void failure(@NonNull VpnException e) {
                    promise.resolve(null);
                }
            });
        } catch (Exception e) {
            promise.resolve(null);
        }
    }
}

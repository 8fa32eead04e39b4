/*
 * Replaces the Play services calls the app makes with in-process behaviour driven by Robolectric's
 * device state. Availability is one static flag, read both by the availability check and by the
 * shadowed client's connect, so switching it off makes later connects fail. Location requests go
 * to the Android LocationManager under the passive provider and are kept in a static listener map.
 * reset() empties that map and turns availability back on. Connect results and the first location
 * fix are posted to the main looper, so a test sees them only after it idles that looper.
 */
package no.talrimex.faktura;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;

/**
 * Google Play services as the host device has them (Robolectric has none; the app's Play services
 * libraries are the real ones, these shadows stand in for the services app they call, and
 * robolectric.properties installs them): Play services are available (a test may switch them off
 * with {@link #setAvailable}; TestApplication resets the host for each test), a GoogleApiClient
 * connects, fused location hands the device's location (the one set on Robolectric's
 * LocationManager) to the registered listener, and the device has an advertising id, generated
 * once per run. Internal classes of the pinned library versions are shadowed by name (the client
 * and the fused location API behind their interfaces).
 */
public final class PlayServicesHost {

    /**
     * Generated once when the class loads, so every call in a run returns the same id while
     * separate runs get different ids.
     */
    private static final String ADVERTISING_ID = UUID.randomUUID().toString();

    private PlayServicesHost() {
    }

    /** Play services on the device or not. */
    public static void setAvailable(boolean available) {
        // Takes effect for connects made after this call; a client that is already connected keeps
        // its state until it disconnects.
        ShadowGooglePlayServicesUtilLight.available = available;
    }

    /** A new device (TestApplication, for each test): Play services on, no location listeners. */
    public static void reset() {
        setAvailable(true);
        // Only forgets the listener mapping; registrations already made with the LocationManager
        // are not removed here.
        ShadowFusedLocationApi.updates.clear();
    }

    /** Availability as Play services answer it. */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class ShadowGooglePlayServicesUtilLight {
        /**
         * Static, so every caller in the run shares it until setAvailable or reset() changes it.
         */
        static boolean available = true;

        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // SERVICE_MISSING is the only failure code ever reported.
            return available ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
        }

        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            // The minimum version is ignored, so availability depends on the flag alone.
            return isGooglePlayServicesAvailable(context);
        }
    }

    /** The client that GoogleApiClient.Builder builds: connects, then calls its callbacks on the main thread. */
    @Implements(className = "com.google.android.gms.common.api.internal.zabe")
    public static class ShadowGoogleApiClient {
        private List<GoogleApiClient.ConnectionCallbacks> callbacks;
        private List<GoogleApiClient.OnConnectionFailedListener> failedListeners;
        private boolean connected;

        @Implementation
        @SuppressWarnings("unchecked")
        protected void __constructor__(Context context, Lock lock, Looper looper, ClientSettings settings,
                GoogleApiAvailability availability, Api.AbstractClientBuilder<?, ?> clientBuilder, Map<?, ?> apiOptions,
                List<?> callbacks, List<?> failedListeners, Map<?, ?> clients, int autoManageId, int signInMode,
                ArrayList<?> clientCallbacks) {
            // Copies the builder's lists so later unregister calls change only this client's
            // copies. No other constructor argument is kept.
            this.callbacks = new ArrayList<>((List<GoogleApiClient.ConnectionCallbacks>) callbacks);
            this.failedListeners = new ArrayList<>((List<GoogleApiClient.OnConnectionFailedListener>) failedListeners);
        }

        @Implementation
        protected void connect() {
            // A second connect while already connected posts nothing, so the callbacks fire once
            // per connection.
            if (connected) {
                return;
            }
            int result = ShadowGooglePlayServicesUtilLight.isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication());
            // Decided at connect time, but reported only when the main looper runs the posted
            // task.
            connected = result == ConnectionResult.SUCCESS;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Reads the field when the task runs, so a disconnect made before the looper is
                // idled changes which branch is taken.
                if (connected) {
                    for (GoogleApiClient.ConnectionCallbacks callback : callbacks) callback.onConnected(null);
                } else {
                    for (GoogleApiClient.OnConnectionFailedListener listener : failedListeners) {
                        // Each failed listener gets a new ConnectionResult with the code from the
                        // availability check, which is SERVICE_MISSING when Play services are
                        // switched off.
                        listener.onConnectionFailed(new ConnectionResult(result));
                    }
                }
            });
        }

        @Implementation
        protected boolean isConnected() {
            return connected;
        }

        @Implementation
        protected void disconnect() {
            // Only clears the flag. Registered callbacks stay, so a later connect notifies them
            // again.
            connected = false;
        }

        @Implementation
        protected void unregisterConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callback) {
            // Removes by equality from this client's own copy; an unknown callback is ignored.
            callbacks.remove(callback);
        }

        @Implementation
        protected void unregisterConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
            failedListeners.remove(listener);
        }
    }

    /**
     * LocationServices.FusedLocationApi: a listener gets the device's last known location at once,
     * then each new one, from Robolectric's LocationManager (the passive provider, which sees every
     * provider's fixes).
     */
    @Implements(className = "com.google.android.gms.internal.location.zzau")
    public static class ShadowFusedLocationApi {
        /**
         * Static and shared by all clients. The weak keys let listeners the app drops be
         * collected, and each value is the Android listener that was registered for that key,
         * which is needed to unregister it.
         */
        private static final Map<LocationListener, android.location.LocationListener> updates = new WeakHashMap<>();

        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                LocationListener listener) {
            android.location.LocationManager device = locationManager();
            // Drops any earlier registration for the same listener first, so asking again replaces
            // the registration instead of adding a second one.
            removeLocationUpdates(client, listener);
            // A new adapter is made for each request; its identity is what the posted check below
            // compares against.
            android.location.LocationListener update = listener::onLocationChanged;
            updates.put(listener, update);
            // Interval and smallest displacement come from the request, while the provider is
            // always the passive one, whatever the request's priority.
            device.requestLocationUpdates(android.location.LocationManager.PASSIVE_PROVIDER, request.getInterval(),
                    request.getSmallestDisplacement(), update, Looper.getMainLooper());
            Location last = device.getLastKnownLocation(android.location.LocationManager.PASSIVE_PROVIDER);
            if (last != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The fix is delivered only if this registration is still current when the
                    // task runs. A remove or a newer request made before the looper idles stops
                    // the stale fix.
                    if (updates.get(listener) == update) update.onLocationChanged(last);
                });
            }
            // Success is reported at once, whether or not a last fix was known.
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Implementation
        protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            // Removing a listener that was never registered does nothing and still reports
            // success.
            android.location.LocationListener update = updates.remove(listener);
            if (update != null) {
                locationManager().removeUpdates(update);
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        private static android.location.LocationManager locationManager() {
            // Looked up from the current application on every call.
            return RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class);
        }
    }

    /** The device's advertising id, without limit on ad tracking. */
    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdvertisingIdClient {
        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            // Builds a new Info on each call, always carrying the same id.
            return new AdvertisingIdClient.Info(ADVERTISING_ID, false);
        }
    }
}

// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: its entry point. One client at a
// time (getInstance(ClientInfo)) holds the login (Backend), the VPN session (Vpn), the
// connected-network list (Cnl) and the listeners; clearInstances() drops it with all of these.
// The application context comes from the init provider (SdkInitProvider). Every call is answered
// at once on the caller's thread.
package unified.vpn.sdk;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnifiedSdk {

    private static final String TAG = "UnifiedSdk";
    /** Made once per process; the real SDK derives one from the device. */
    private static final String DEVICE_ID = UUID.randomUUID().toString();

    private static Context context;
    private static UnifiedSdk instance;
    private static int loggingLevel = Log.INFO;

    private final ClientInfo clientInfo;
    private final Backend backend = new Backend();
    private final Vpn vpn = new Vpn(this);
    private final Cnl cnl = new Cnl();
    private final List<VpnStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<VpnCallback<Parcelable>> callListeners = new CopyOnWriteArrayList<>();
    private SdkNotificationConfig notificationConfig;

    private UnifiedSdk(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    static synchronized void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    static synchronized Context context() {
        if (context == null) {
            throw new IllegalStateException("VPN SDK not initialised: its init provider has not run");
        }
        return context;
    }

    /** Throws IllegalStateException while there is no client. */
    public static synchronized UnifiedSdk getInstance() {
        if (instance == null) {
            throw new IllegalStateException("No UnifiedSdk client: call getInstance(ClientInfo) first");
        }
        return instance;
    }

    public static synchronized UnifiedSdk getInstance(ClientInfo clientInfo) {
        if (instance == null) {
            instance = new UnifiedSdk(clientInfo);
        }
        return instance;
    }

    public static synchronized void clearInstances() {
        instance = null;
    }

    public static void setLoggingLevel(int level) {
        loggingLevel = level;
    }

    public static void getVpnState(Callback<VpnState> callback) {
        callback.success(getInstance().vpn.getState());
    }

    public static void addVpnStateListener(VpnStateListener listener) {
        getInstance().stateListeners.add(listener);
    }

    public static void removeVpnStateListener(VpnStateListener listener) {
        getInstance().stateListeners.remove(listener);
    }

    public static void addVpnCallListener(VpnCallback<Parcelable> listener) {
        getInstance().callListeners.add(listener);
    }

    public static void removeVpnCallListener(VpnCallback<Parcelable> listener) {
        getInstance().callListeners.remove(listener);
    }

    public static void update(SdkNotificationConfig config) {
        getInstance().notificationConfig = config;
    }

    public Backend getBackend() {
        return backend;
    }

    public Vpn getVpn() {
        return vpn;
    }

    public Cnl getCnl() {
        return cnl;
    }

    public void getInfo(Callback<SdkInfo> callback) {
        callback.success(new SdkInfo(clientInfo.carrierId, DEVICE_ID));
    }

    void notifyVpnState(VpnState state) {
        if (loggingLevel <= Log.DEBUG) {
            Log.d(TAG, "VPN state " + state);
        }
        for (VpnStateListener listener : stateListeners) {
            listener.vpnStateChanged(state);
        }
    }

    void notifyVpnCall(Parcelable call) {
        for (VpnCallback<Parcelable> listener : callListeners) {
            listener.onVpnCall(call);
        }
    }
}

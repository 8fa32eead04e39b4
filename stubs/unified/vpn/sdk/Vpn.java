// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: the control of the VPN session,
// whose tunnel runs in the device's VpnService (AFVpnService). No tunnel runs here: the stand-in
// keeps the state, the session and its start time. start() (from IDLE) goes CONNECTING_CREDENTIALS
// (needs a login), CONNECTING_PERMISSIONS (needs the VPN permission), CONNECTING_VPN, then
// CONNECTED, or PAUSED where the connected-network list disables the VPN; a refused start goes back
// to IDLE. stop() goes DISCONNECTING, then IDLE. Each change reaches the state listeners at once.
package unified.vpn.sdk;

public class Vpn {

    private final UnifiedSdk sdk;
    private VpnState state = VpnState.IDLE;
    private SessionConfig session;
    private long startTimestamp;

    Vpn(UnifiedSdk sdk) {
        this.sdk = sdk;
    }

    VpnState getState() {
        return state;
    }

    public void start(SessionConfig config, CompletableCallback callback) {
        if (state != VpnState.IDLE) {
            callback.error(new VpnException("Cannot start in state " + state));
            return;
        }
        setState(VpnState.CONNECTING_CREDENTIALS);
        if (!sdk.getBackend().isLoggedIn()) {
            refuse(callback, "Not logged in");
            return;
        }
        setState(VpnState.CONNECTING_PERMISSIONS);
        boolean permitted;
        try {
            permitted = VpnPermissions.granted();
        } catch (IllegalStateException e) {
            permitted = false;
        }
        if (!permitted) {
            refuse(callback, "VPN permission not granted");
            return;
        }
        setState(VpnState.CONNECTING_VPN);
        session = config;
        startTimestamp = System.currentTimeMillis();
        setState(sdk.getCnl().enabledOnCurrentNetwork(UnifiedSdk.context()) ? VpnState.CONNECTED : VpnState.PAUSED);
        callback.complete();
    }

    public void stop(String reason, CompletableCallback callback) {
        if (state != VpnState.IDLE) {
            setState(VpnState.DISCONNECTING);
            session = null;
            startTimestamp = 0;
            setState(VpnState.IDLE);
        }
        callback.complete();
    }

    /** Start time of the running session in milliseconds since the epoch; 0 when none runs. */
    public void getStartTimestamp(Callback<Long> callback) {
        callback.success(startTimestamp);
    }

    /**
     * The tunnel's report of a resource its firewall handled. With the firewall on in the connected
     * session, the call listeners get it as a HydraResource.
     */
    public void reportResource(String domain, HydraResource.ResourceAct act) {
        if (state == VpnState.CONNECTED && session.fireshieldConfig != null && session.fireshieldConfig.enabled) {
            sdk.notifyVpnCall(new HydraResource(domain, act));
        }
    }

    private void refuse(CompletableCallback callback, String message) {
        setState(VpnState.IDLE);
        callback.error(new VpnException(message));
    }

    private void setState(VpnState newState) {
        state = newState;
        sdk.notifyVpnState(newState);
    }
}

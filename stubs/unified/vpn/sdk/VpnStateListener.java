// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: a listener of the VPN's state.
package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * Both callbacks take non-null arguments.
 */
public interface VpnStateListener {

    void vpnStateChanged(@NonNull VpnState state);

    void vpnError(@NonNull VpnException e);
}

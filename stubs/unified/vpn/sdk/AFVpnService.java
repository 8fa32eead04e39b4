// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: the VpnService in which the SDK's
// tunnel runs on a device (manifest: BIND_VPN_SERVICE, disabled until ZensaLia enables it). No
// tunnel can run here, so nothing starts it; Vpn keeps the session's state instead.
package unified.vpn.sdk;

import android.net.VpnService;

public class AFVpnService extends VpnService {
}

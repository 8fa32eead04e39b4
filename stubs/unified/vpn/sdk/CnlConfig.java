// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: one rule of the connected-network
// list (Cnl): on networks of this type with these names (a blank name stands for any), enable or
// disable the VPN.
package unified.vpn.sdk;

import java.util.ArrayList;
import java.util.List;

public class CnlConfig {

    public enum Type {
        WIFI,
        MOBILE
    }

    public enum Action {
        ENABLE,
        DISABLE
    }

    public enum Authorized {
        UNKNOWN
    }

    final Type type;
    final List<String> ssids;
    final List<String> bssids;
    final Action action;
    final Authorized authorized;

    public CnlConfig(Type type, List<String> ssids, List<String> bssids, Action action, Authorized authorized) {
        this.type = type;
        this.ssids = new ArrayList<>(ssids);
        this.bssids = new ArrayList<>(bssids);
        this.action = action;
        this.authorized = authorized;
    }

    /** Whether this rule covers a network of the given type and name (null: no name known). */
    boolean covers(Type networkType, String ssid) {
        return type == networkType && (ssids.contains("") || (ssid != null && ssids.contains(ssid)));
    }
}

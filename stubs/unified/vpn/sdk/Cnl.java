// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: the connected-network list: rules
// that enable or disable the VPN per network. The stand-in keeps the list and applies it when the
// VPN connects (Vpn.start): the first rule that covers the current network decides; with none,
// the VPN is on.
package unified.vpn.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class Cnl {

    private final List<CnlConfig> list = new ArrayList<>();

    Cnl() {
    }

    public void clear(CompletableCallback callback) {
        list.clear();
        callback.complete();
    }

    /** Replaces the list. */
    public void updateList(List<CnlConfig> configs, CompletableCallback callback) {
        list.clear();
        list.addAll(configs);
        callback.complete();
    }

    /** Whether the list leaves the VPN on for the network the device is on now. */
    boolean enabledOnCurrentNetwork(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return true;
        }
        CnlConfig.Type type = CnlConfig.Type.MOBILE;
        String ssid = null;
        if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            type = CnlConfig.Type.WIFI;
            WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            ssid = info == null || info.getSSID() == null ? null : info.getSSID().replace("\"", "");
        }
        for (CnlConfig config : list) {
            if (config.covers(type, ssid)) {
                return config.action == CnlConfig.Action.ENABLE;
            }
        }
        return true;
    }
}

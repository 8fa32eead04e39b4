// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: a listener of the calls the
// running tunnel reports (such as HydraResource for a resource the firewall handled).
package unified.vpn.sdk;

public interface VpnCallback<T> {

    void onVpnCall(T call);
}

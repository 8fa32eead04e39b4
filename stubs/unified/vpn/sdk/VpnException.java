// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: the error its callbacks report.
package unified.vpn.sdk;

public class VpnException extends Exception {

    public VpnException(String message) {
        super(message);
    }
}

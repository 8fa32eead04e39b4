// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: the error of the tunnel's native
// transport, with the transport's error code. No transport runs here, so the stand-in never
// raises it.
package unified.vpn.sdk;

public class HydraVpnTransportException extends VpnException {

    private final int code;

    public HydraVpnTransportException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: the error of a refused call to the
// carrier's VPN backend: its HTTP code, the result word and the error text.
package unified.vpn.sdk;

public class PartnerApiException extends VpnException {

    private final int httpCode;
    private final String result;
    private final String error;

    public PartnerApiException(int httpCode, String result, String error) {
        super(result + ": " + error);
        this.httpCode = httpCode;
        this.result = result;
        this.error = error;
    }

    /** The backend's answer as it came: code, result and error. */
    public String getContent() {
        return "{\"code\":" + httpCode + ",\"result\":\"" + result + "\",\"error\":\"" + error + "\"}";
    }
}

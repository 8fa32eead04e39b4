// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: what the SDK reports about itself:
// the carrier id of its client and the device id.
package unified.vpn.sdk;

public class SdkInfo {

    private final String carrierId;
    private final String deviceId;

    SdkInfo(String carrierId, String deviceId) {
        this.carrierId = carrierId;
        this.deviceId = deviceId;
    }

    public String getCarrierId() {
        return carrierId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}

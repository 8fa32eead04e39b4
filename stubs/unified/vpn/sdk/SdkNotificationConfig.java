// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: whether the SDK posts its own
// notification of the VPN's state. The stand-in keeps the setting and posts none either way.
package unified.vpn.sdk;

public class SdkNotificationConfig {

    final boolean enabled;

    private SdkNotificationConfig(boolean enabled) {
        this.enabled = enabled;
    }

    public static SdkNotificationConfig disabledNotification() {
        return new SdkNotificationConfig(false);
    }
}

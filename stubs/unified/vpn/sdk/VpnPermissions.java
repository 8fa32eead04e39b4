// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: the VPN permission (the system's
// consent to this app's VpnService). granted() asks the system; request() opens the system's
// consent screen when the consent is missing and reports the call as refused: the caller asks
// again once the user has agreed.
package unified.vpn.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

/**
 * Both methods rely on VpnService.prepare, whose null result means consent is already held.
 */
public class VpnPermissions {

    private VpnPermissions() {
    }

    /** Throws IllegalStateException while the SDK has no context (its init provider has not run). */
    public static boolean granted() {
        return VpnService.prepare(UnifiedSdk.context()) == null;
    }

    public static void request(CompletableCallback callback) {
        Context context = UnifiedSdk.context();
        Intent consent = VpnService.prepare(context);
        if (consent == null) {
            callback.complete();
            return;
        }
        context.startActivity(consent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        callback.error(new VpnException("VPN permission not granted"));
    }
}

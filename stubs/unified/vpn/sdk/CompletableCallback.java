// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: the callback of a call that
// answers no value. The stand-in answers every call at once, on the caller's thread.
package unified.vpn.sdk;

import androidx.annotation.NonNull;

public interface CompletableCallback {

    /** For callers that do not wait for the outcome. */
    CompletableCallback EMPTY = new CompletableCallback() {
        @Override
        public void complete() {
        }

        @Override
        public void error(@NonNull VpnException e) {
        }
    };

    void complete();

    void error(@NonNull VpnException e);
}

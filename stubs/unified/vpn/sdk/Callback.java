// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: the callback of a call that
// answers a value. The stand-in answers every call at once, on the caller's thread.
package unified.vpn.sdk;

import androidx.annotation.NonNull;

public interface Callback<T> {

    void success(@NonNull T result);

    void failure(@NonNull VpnException e);
}

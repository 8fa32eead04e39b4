// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: the SDK's key-value store,
// here kept in the shared preferences it is given.
package unified.vpn.sdk;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public class KeyValueStorage {

    private final SharedPreferences prefs;

    public KeyValueStorage(@NonNull SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public long getLong(@NonNull String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    @NonNull
    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }
}

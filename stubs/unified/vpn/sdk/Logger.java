// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: the SDK's logger, one per
// class under that class's tag; it writes to the Android log.
package unified.vpn.sdk;

import android.util.Log;

import androidx.annotation.NonNull;

public class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    @NonNull
    public static Logger create(@NonNull String tag) {
        return new Logger(tag);
    }

    public void verbose(@NonNull String message) {
        Log.v(tag, message);
    }

    public void warning(@NonNull Throwable throwable) {
        Log.w(tag, throwable);
    }

    public void error(@NonNull Throwable throwable, @NonNull String message) {
        Log.e(tag, message, throwable);
    }
}

/*
 * A static holder for one named Tealium instance. Every method locks the class, so a shutdown
 * cannot interleave with a track call. A null reference means the instance is not running.
 */
package no.almetro;

import com.tealium.core.Tealium;

import java.util.Map;

/**
 * Holds the app's one analytics instance behind AlmeTro: started with the app, fed by trackEvent,
 * ended by shutdown (JS's destroy). Events tracked while it does not run are dropped.
 */
public final class TealiumHelper {
    /**
     * The same name is used to create and to destroy, so both calls refer to one instance.
     */
    private static final String INSTANCE_NAME = "main";

    private static Tealium tealium;

    private TealiumHelper() {
    }

    public static synchronized void initialize() {
        tealium = Tealium.create(INSTANCE_NAME);
    }

    public static synchronized void trackEvent(String name, Map<String, Object> data) {
        if (tealium != null) {
            tealium.track(name, data);
        }
    }

    public static synchronized void shutdown() {
        if (tealium != null) {
            Tealium.destroy(INSTANCE_NAME);
            tealium = null;
        }
    }

    public static synchronized boolean isInitialized() {
        return tealium != null;
    }
}

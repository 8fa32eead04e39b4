/*
 * Bridges JavaScript analytics calls to a static helper: trackEvent forwards a copy of the event
 * map, isInitialized reports the helper's state, and destroy shuts the helper down when the module
 * is torn down.
 */
package no.almetro;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import no.telvevo.AlmeTroSpec;

public class AlmeTro extends AlmeTroSpec {
    public static final String NAME = "AlmeTro";

    public AlmeTro(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @Nonnull
    public String getName() {
        return NAME;
    }

    @Override
    public void destroy() {
        TealiumHelper.shutdown();
    }

    @Override
    public void trackEvent(String name, ReadableMap data) {
        // Null-valued entries are dropped before forwarding, and a null data map gives an empty
        // map, so the helper always receives a non-null map.
        Map<String, Object> eventData = new HashMap<>();
        if (data != null) {
             HashMap<String, Object> map = data.toHashMap();
             for (Map.Entry<String, Object> entry : map.entrySet()) {
                 if (entry.getValue() != null) {
                     eventData.put(entry.getKey(), entry.getValue());
                 }
             }
        }
        TealiumHelper.trackEvent(name, eventData);
    }

    @Override
    public boolean isInitialized() {
        return TealiumHelper.isInitialized();
    }
}

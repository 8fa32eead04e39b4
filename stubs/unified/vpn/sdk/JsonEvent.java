// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: a telemetry event as
// EventsSerializer writes it (Gson, from these fields): its id and its properties, which the
// serializer may add to (seq_no).
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class JsonEvent {

    @NonNull
    public final String id;
    @NonNull
    public final Map<String, Object> properties;

    public JsonEvent(@NonNull String id, @NonNull Map<String, Object> properties) {
        this.id = id;
        this.properties = new HashMap<>(properties);
    }
}

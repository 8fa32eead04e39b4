// Stand-in for the Tealium analytics SDK (com.tealium), which Maven Central does not serve. A named
// instance keeps every event tracked with it, in order, as a queued dispatch (event name and data);
// nothing is sent anywhere. destroy() ends the instance and drops its queue.
package com.tealium.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Tealium {

    private static final Map<String, Tealium> instances = new HashMap<>();

    private final List<Dispatch> queue = new ArrayList<>();

    private Tealium() {
    }

    /** Creates the instance of that name, replacing one that runs under it. */
    public static synchronized Tealium create(String name) {
        Tealium tealium = new Tealium();
        instances.put(name, tealium);
        return tealium;
    }

    /** The running instance of that name, or null. */
    public static synchronized Tealium get(String name) {
        return instances.get(name);
    }

    public static synchronized void destroy(String name) {
        instances.remove(name);
    }

    /**
     * Takes an event name and a data map in this stub, where Tealium's track takes a Dispatch
     * object.
     */
    public synchronized void track(String event, Map<String, Object> data) {
        queue.add(new Dispatch(event, data));
    }

    public synchronized List<Dispatch> getQueue() {
        return new ArrayList<>(queue);
    }

    public static final class Dispatch {
        public final String event;
        public final Map<String, Object> data;

        Dispatch(String event, Map<String, Object> data) {
            this.event = event;
            this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
        }
    }
}

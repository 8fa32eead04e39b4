// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// The registered ActiveProtectionListeners.
package com.obdator.engine;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class ListenerRegistry {

    private static final List<ActiveProtectionListener> listeners = new CopyOnWriteArrayList<>();

    private ListenerRegistry() {
    }

    static void add(ActiveProtectionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    static void remove(ActiveProtectionListener listener) {
        listeners.remove(listener);
    }

    static void notifyListeners(Intent event) {
        for (ActiveProtectionListener listener : listeners) {
            listener.onActiveProtectionEvent(event);
        }
    }
}

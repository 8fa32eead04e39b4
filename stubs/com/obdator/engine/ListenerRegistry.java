// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// Plain: without an activated licence the engine sends no events, so no listener is kept.
package com.obdator.engine;

final class ListenerRegistry {

    private ListenerRegistry() {
    }

    static void add(ActiveProtectionListener listener) {
    }

    static void remove(ActiveProtectionListener listener) {
    }
}

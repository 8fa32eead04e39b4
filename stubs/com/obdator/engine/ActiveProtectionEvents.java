// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// The types of the events the engine sends to the app's handler class (none without a licence).
package com.obdator.engine;

public final class ActiveProtectionEvents {

    public enum EventTypes {
        IS_SCAN_START,
        IS_SCAN_COMPLETE,
        IS_DETECTION,
        FSS_DETECTION,
        /** An intent that carries no engine event. */
        UNKNOWN
    }

    private ActiveProtectionEvents() {
    }
}

// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// The events the engine sends to the app's handler class, and the extras they carry.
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

    static final String ACTION_EVENT = "com.obdator.engine.action.EVENT";
    static final String EXTRA_EVENT_TYPE = "com.obdator.engine.extra.EVENT_TYPE";
    static final String EXTRA_ITEM = "com.obdator.engine.extra.ITEM";
    static final String EXTRA_THREAT_NAME = "com.obdator.engine.extra.THREAT_NAME";

    private ActiveProtectionEvents() {
    }
}

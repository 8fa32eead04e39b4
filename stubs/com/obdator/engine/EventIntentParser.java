// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// Plain: without an activated licence the engine sends no events, so no intent carries one and
// every intent reads as UNKNOWN; never null.
package com.obdator.engine;

import android.content.Intent;

final class EventIntentParser {

    private EventIntentParser() {
    }

    static ActiveProtectionEvents.EventTypes getEventType(Intent intent) {
        return ActiveProtectionEvents.EventTypes.UNKNOWN;
    }
}

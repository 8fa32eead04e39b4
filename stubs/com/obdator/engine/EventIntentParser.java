// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// Reads the event type from an engine event intent; never null.
package com.obdator.engine;

import android.content.Intent;

final class EventIntentParser {

    private EventIntentParser() {
    }

    static ActiveProtectionEvents.EventTypes getEventType(Intent intent) {
        String name = intent.getStringExtra(ActiveProtectionEvents.EXTRA_EVENT_TYPE);
        if (name != null) {
            try {
                return ActiveProtectionEvents.EventTypes.valueOf(name);
            } catch (IllegalArgumentException e) {
                Logging.d("unknown event type " + name);
            }
        }
        return ActiveProtectionEvents.EventTypes.UNKNOWN;
    }
}

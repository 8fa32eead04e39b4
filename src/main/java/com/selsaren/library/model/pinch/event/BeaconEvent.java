/*
 * Gson model for a named event whose data is already a JSON string, written under EventName and
 * EventDataJson. Both setters return this, so they can be chained.
 */
package com.selsaren.library.model.pinch.event;

import com.google.gson.annotations.SerializedName;

public class BeaconEvent {

    private static final String EVENT_NAME = "EventName";
    private static final String EVENT_DATA_JSON = "EventDataJson";

    /**
     * A String field, so Gson writes the JSON as an escaped string value, not as a nested object.
     */
    @SerializedName(EVENT_DATA_JSON)
    private String eventData;

    @SerializedName(EVENT_NAME)
    private String eventName;

    public BeaconEvent eventData(String eventData) {
        this.eventData = eventData;
        return this;
    }

    public BeaconEvent eventName(String eventName) {
        this.eventName = eventName;
        return this;
    }
}

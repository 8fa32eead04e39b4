/*
 * Gson model for a region report: an OpenID, a UUID, whether the state is inside, and an event
 * date. Each is written under the JSON name held in its constant. Every setter returns this, so a
 * report can be built by chaining, and any field that is never set stays null.
 */
package com.selsaren.library.model.pinch.beacon;

import com.google.gson.annotations.SerializedName;

public class RegisterRegion {

    private static final String OPEN_ID = "OpenID";
    private static final String UUID = "UUID";
    private static final String STATE_INSIDE = "StateInside";
    private static final String EVENT_DATE = "EventDate";

    @SerializedName(OPEN_ID)
    private String openId;

    @SerializedName(UUID)
    private String uuid;

    @SerializedName(STATE_INSIDE)
    private Boolean stateInside;

    @SerializedName(EVENT_DATE)
    private String eventDate;

    public RegisterRegion openId(String openId) {
        this.openId = openId;
        return this;
    }

    public RegisterRegion uuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * A Boolean wrapper rather than a primitive, so the field can also be left null.
     */
    public RegisterRegion inside(Boolean stateInside) {
        this.stateInside = stateInside;
        return this;
    }

    /**
     * The date is stored exactly as the string passed in; no formatting or parsing happens here.
     */
    public RegisterRegion date(String eventDate) {
        this.eventDate = eventDate;
        return this;
    }
}

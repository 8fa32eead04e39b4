/*
 * Gson request model holding a UUID, an OpenID value and beacon data, each written under the JSON
 * name in its constant. Every setter returns this, so a request can be built in one chained
 * expression.
 */
package com.selsaren.library.model.pinch.beacon;

import com.google.gson.annotations.SerializedName;

public class RegisterBeacon {

    private static final String UUID = "UUID";
    private static final String BEACON_DATA = "BeaconData";
    private static final String OPEN_ID = "OpenID";

    @SerializedName(UUID)
    private String uuid;

    /**
     * The Java field and setter are named idfa, but the value is written to JSON as OpenID.
     */
    @SerializedName(OPEN_ID)
    private String idfa;

    @SerializedName(BEACON_DATA)
    private String beaconData;

    public RegisterBeacon uuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public RegisterBeacon idfa(String idfa) {
        this.idfa = idfa;
        return this;
    }

    public RegisterBeacon beaconData(String beaconData) {
        this.beaconData = beaconData;
        return this;
    }

}

/*
 * Payload-free event of type Void, so callers can only pass null as data.
 */
package com.selsaren.library.event;

public class UserCloseCampaign extends ApiEvent<Void> {

    public UserCloseCampaign(Void aVoid) {
        super(aVoid);
    }
}

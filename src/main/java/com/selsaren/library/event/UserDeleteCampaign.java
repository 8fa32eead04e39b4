/*
 * Payload-free Void event for a campaign delete, so its data is null.
 */
package com.selsaren.library.event;

public class UserDeleteCampaign extends ApiEvent<Void> {

    public UserDeleteCampaign(Void aVoid) {
        super(aVoid);
    }
}

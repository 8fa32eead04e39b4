/*
 * Event whose data is a Boolean flag for a deleted campaign.
 */
package com.selsaren.library.event;

public class OnCampaignDeleted extends ApiEvent<Boolean> {

    public OnCampaignDeleted(Boolean data) {
        super(data);
    }
}

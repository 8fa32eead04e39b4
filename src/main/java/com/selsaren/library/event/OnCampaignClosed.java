/*
 * Event whose data is a Boolean flag for a closed campaign.
 */
package com.selsaren.library.event;

public class OnCampaignClosed extends ApiEvent<Boolean> {

    public OnCampaignClosed(Boolean data) {
        super(data);
    }
}

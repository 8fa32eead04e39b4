/*
 * Event whose data is a received Campaign, stored by reference without checks.
 */
package com.selsaren.library.event;

import com.selsaren.library.api.dto.beacon.Campaign;

public class OnCampaignReceived extends ApiEvent<Campaign> {

    public OnCampaignReceived(Campaign data) {
        super(data);
    }
}

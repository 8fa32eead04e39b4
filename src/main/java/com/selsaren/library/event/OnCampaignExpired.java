/*
 * Event whose data is the Campaign that expired, passed through unchanged.
 */
package com.selsaren.library.event;

import com.selsaren.library.api.dto.beacon.Campaign;

public class OnCampaignExpired extends ApiEvent<Campaign>{

    public OnCampaignExpired(Campaign data) {
        super(data);
    }
}

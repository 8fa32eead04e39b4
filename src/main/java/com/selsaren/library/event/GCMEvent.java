/*
 * Event wrapping a Campaign decoded from a push message as its data.
 */
package com.selsaren.library.event;

import com.selsaren.library.api.dto.beacon.Campaign;

public class GCMEvent extends ApiEvent<Campaign>{
    public GCMEvent(Campaign campaign) {
        super(campaign);
    }
}

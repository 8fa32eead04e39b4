/*
 * Lists the campaign states, each paired with a fixed integer code from 0 (received) to 4
 * (deleted).
 */
package com.selsaren.library.model;

public enum CampaignStatus {

    CampaignReceived(0),
    CampaignOpened(1),
    CampaignClosed(2),
    CampaignApplicationLaunched(3),
    CampaignDeleted(4);

    int campId;

    CampaignStatus(int i) {
        this.campId = i;
    }

    public int getCampId() {
        return campId;
    }
}

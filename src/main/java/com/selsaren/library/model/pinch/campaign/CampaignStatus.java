/*
 * A request body serialized with Gson, with fields set only by the constructor; the annotations
 * fix the JSON keys as MessageID and Status whatever the Java field names are.
 */
package com.selsaren.library.model.pinch.campaign;

import com.google.gson.annotations.SerializedName;

/**
 * Body of /registerCampaignStatus: the campaign's message id and its numeric status.
 */
public class CampaignStatus {

    @SerializedName("MessageID")
    private String messageId;

    @SerializedName("Status")
    private int status;

    public CampaignStatus(String messageId, int status) {
        this.messageId = messageId;
        this.status = status;
    }
}

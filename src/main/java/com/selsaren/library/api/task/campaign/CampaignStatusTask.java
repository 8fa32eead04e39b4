/*
 * Reports a campaign status to the backend. run sends the stored CampaignStatus with the task
 * itself as the Retrofit callback, and onSuccess only writes a debug log, so callers get no result
 * back from this task.
 */
package com.selsaren.library.api.task.campaign;

import com.selsaren.library.api.dto.campaign.CampaignStatusDTO;
import com.selsaren.library.api.request.PinchApi;
import com.selsaren.library.api.task.ApiTask;
import com.selsaren.library.model.pinch.campaign.CampaignStatus;
import com.selsaren.library.util.Timber;

import retrofit.client.Response;

public class CampaignStatusTask extends ApiTask<PinchApi, CampaignStatusDTO> {
    private CampaignStatus status;

    public CampaignStatusTask(PinchApi api, CampaignStatus status) {
        super(api);
        this.status = status;
    }

    @Override
    public void run() {
        api.registerCampaignStatus(status, this);
    }

    @Override
    public void onSuccess(CampaignStatusDTO campaignStatusDTO, Response response) {
        Timber.d("Success, no callback used");
    }
}

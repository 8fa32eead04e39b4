package com.selsaren.library.api.dto.campaign;

import com.selsaren.library.api.dto.BaseDTO;

/**
 * Response body of the campaign status call; nothing is read from it.
 */
public class CampaignStatusDTO extends BaseDTO {
}

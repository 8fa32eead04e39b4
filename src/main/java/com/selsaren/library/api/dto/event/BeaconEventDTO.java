package com.selsaren.library.api.dto.event;

import com.selsaren.library.api.dto.BaseDTO;

/**
 * Response body of the event registration call; nothing is read from it.
 */
public class BeaconEventDTO extends BaseDTO {
}

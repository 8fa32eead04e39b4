package com.selsaren.library.api.dto.beacon;

import com.selsaren.library.api.dto.BaseDTO;

/**
 * Response body of the region registration call; nothing is read from it.
 */
public class RegisterRegionDTO extends BaseDTO {
}

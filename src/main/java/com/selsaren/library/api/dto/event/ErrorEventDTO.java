package com.selsaren.library.api.dto.event;

import com.selsaren.library.api.dto.BaseDTO;

/**
 * Response body of the error registration call; nothing is read from it.
 */
public class ErrorEventDTO extends BaseDTO {
}

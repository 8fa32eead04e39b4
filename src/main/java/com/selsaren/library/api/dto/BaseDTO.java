package com.selsaren.library.api.dto;

/**
 * Base of the response bodies the backend returns.
 */
public class BaseDTO {
}

package com.selsaren.library.model.pinch.event;

/**
 * Body of /registerError.
 */
public class ErrorEvent {
}

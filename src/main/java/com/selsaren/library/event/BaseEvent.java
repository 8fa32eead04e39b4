/*
 * Marker interface with no methods, tagging every event type as BaseEvent.
 */
package com.selsaren.library.event;

public interface BaseEvent {

}

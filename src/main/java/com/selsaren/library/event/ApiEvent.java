/*
 * Generic event carrying one payload, fixed at construction, in field data.
 */
package com.selsaren.library.event;

public class ApiEvent<T> implements BaseEvent {

    public final T data;

    public ApiEvent(T data) {
        this.data = data;
    }
}

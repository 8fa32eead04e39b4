/*
 * Callback receiving an event name and its parameters, both as strings.
 */
package com.selsaren.library.listener;

public interface PinchEventListener {

    public void onEvent(String eventName, String eventParams);

}

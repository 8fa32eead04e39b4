/*
 * Event whose data is a Boolean Bluetooth result; no null check is made.
 */
package com.selsaren.library.event;

public class OnBluetoothResult extends ApiEvent<Boolean> {


    public OnBluetoothResult(Boolean data) {
        super(data);
    }
}

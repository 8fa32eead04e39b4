/*
 * Event whose data is a Boolean reporting a changed permission state.
 */
package com.selsaren.library.event;

public class OnPermissionChanged extends ApiEvent<Boolean> {

    public OnPermissionChanged(Boolean data) {
        super(data);
    }
}

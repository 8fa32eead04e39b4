/*
 * Event whose data is the RegisterDeviceDTO from a device registration, stored as given.
 */
package com.selsaren.library.event;

import com.selsaren.library.api.dto.device.RegisterDeviceDTO;

public class OnDeviceRegistered extends ApiEvent<RegisterDeviceDTO>{

    public OnDeviceRegistered(RegisterDeviceDTO data) {
        super(data);
    }


}

/*
 * Adds nothing of its own: the name comes straight from PinchUtil.getDeviceName.
 */
package com.selsaren.library.util;

/**
 * Device naming for the registration payload.
 */
public class Devices {

    /**
     * Readable device name, e.g. "Samsung SM-G900F".
     */
    public static String getDeviceName() {
        return PinchUtil.getDeviceName();
    }
}

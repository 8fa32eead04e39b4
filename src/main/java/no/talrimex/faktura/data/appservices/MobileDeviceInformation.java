/*
 * Serializable description of a mobile device: an operating system from a fixed enum, plus
 * free-text vendor and model strings.
 */
package no.talrimex.faktura.data.appservices;

import java.io.Serializable;

public class MobileDeviceInformation implements Serializable {

    public Os os;
    public String vendor;
    public String model;

    public enum Os {
        IPHONE_OS, ANDROID, MICROSOFT_WINDOWS_PHONE, PROPRIETARY_OS
    }
}

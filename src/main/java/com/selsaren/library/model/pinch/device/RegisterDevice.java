/*
 * Gson model describing the device in a registration request. Some fields are set by chained
 * setters, each of which returns this. The rest are filled in when the object is constructed, from
 * Build, PinchUtil, Devices and fixed strings, so they describe the device at creation time, not
 * at serialization. Fields that no setter reaches and that have no initializer keep their null or
 * false value.
 */
package com.selsaren.library.model.pinch.device;

import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.selsaren.library.util.Devices;
import com.selsaren.library.util.PinchUtil;

public class RegisterDevice {
    /**
     * Written as BundleID, although the setter is named appId.
     */
    @SerializedName("BundleID")
    private String appId;

    @SerializedName("URLScheme")
    private String urlScheme;

    @SerializedName("DevicePlatform")
    private String platform;

    @SerializedName("Model")
    private String model;

    @SerializedName("CarrierName")
    private String carrierName;

    @SerializedName("MobileCountryCode")
    private String mobCountryCode;

    @SerializedName("MobileNetworkCode")
    private String mobNetworkCode;

    @SerializedName("HandlesLocationRequest")
    private Boolean handlesLocation;

    @SerializedName("IDFA")
    private String idfa;

    @SerializedName("PinchEnabled")
    private Boolean pinchEnabled;

    /**
     * These initializers run once, at construction. DeviceName and DeviceModelName both carry
     * Build.MODEL.
     */
    @SerializedName("DeviceModel")
    private String devModel = PinchUtil.getDeviceModel();

    @SerializedName("DeviceSystemVersion")
    private String version = Build.VERSION.RELEASE;

    @SerializedName("DeviceName")
    private String name = Build.MODEL;

    @SerializedName("DeviceModelName")
    private String devModelName = Build.MODEL;

    /**
     * Fixed strings sent with every request: DeviceNameGender is always "1" and
     * PinchLibraryVersion is always "1.9".
     */
    @SerializedName("DeviceNameGender")
    private String gender = "1";

    @SerializedName("PinchLibraryVersion")
    private String libVersion = "1.9";

    /**
     * No method of this class sets openId.
     */
    @SerializedName("OpenID")
    private String openId;

    @SerializedName("DeviceModelIdentifier")
    private String devModelId = Devices.getDeviceName();

    /**
     * A primitive, so it is written as false, not left out, when bt() is never called.
     */
    @SerializedName("BluetoothEnabled")
    private boolean bluetoothEnabled;


    public RegisterDevice appId(String appId) {
        this.appId = appId;
        return this;
    }

    public RegisterDevice enabled(Boolean enabled) {
        this.pinchEnabled = enabled;
        return this;
    }

    public RegisterDevice handlesLocation(Boolean enabled) {
        // The argument is ignored: handlesLocation becomes true whatever value is passed,
        // including false or null.
        this.handlesLocation = true;
        return this;
    }

    public RegisterDevice urlScheme(String urlScheme) {
        this.urlScheme = urlScheme;
        return this;
    }

    public RegisterDevice idfa(String idfa) {
        this.idfa = idfa;
        return this;
    }

    public RegisterDevice model(String model) {
        this.model = model;
        return this;
    }

    public RegisterDevice carrier(String carrier) {
        this.carrierName = carrier;
        return this;
    }

    public RegisterDevice mcc(String mcc) {
        this.mobCountryCode = mcc;
        return this;
    }

    public RegisterDevice mnc(String mnc) {
        this.mobNetworkCode = mnc;
        return this;
    }

    public RegisterDevice platform(String platform) {
        this.platform = platform;
        return this;
    }

    public RegisterDevice bt(boolean enabled) {
        bluetoothEnabled = enabled;
        return this;
    }
}

/*
 * Helpers that describe the device, read settings from the host app's string resources, and
 * resolve drawables by file name. The two-argument setupSetting is the base lookup: the long
 * overload and the notification and bubble code in the service build on it. getPinchId generates a
 * random id once and keeps it in SharedPrefManager. The device-id helpers combine system
 * identifiers into a UUID string, and the advertising id comes from Play services.
 */
package com.selsaren.library.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.selsaren.library.R;
import com.selsaren.library.manager.PinchManager;

import java.io.IOException;
import java.util.UUID;

public class PinchUtil {

    /**
     * Avoids repeating the manufacturer. Manufacturer "acme" with model "X1" gives "Acme X1",
     * while model "acme X1" gives "Acme X1" from the model alone.
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return model.startsWith(manufacturer) ? capitalize(model) :
                capitalize(manufacturer) + " " + model;
    }

    /**
     * Null or empty input gives "". Only the first character is upper-cased; the rest is kept as
     * is.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * False both when the device has no adapter and when Bluetooth is off.
     */
    public Boolean checkBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * The first call generates and stores a random UUID; later calls return the stored one.
     */
    public String getPinchId() {
        String pinchId = PinchManager.spManager.getPinchId();

        if (TextUtils.isEmpty(pinchId)) {
            pinchId = UUID.randomUUID().toString();
            PinchManager.spManager.setPinchId(pinchId);
        }
        return pinchId;
    }

    /**
     * AppID and AppSecret prefer values set on PinchManager. Otherwise, and for every other name,
     * the host's string resource of that name is returned, or "" when none exists.
     */
    public static String setupSetting(Context context, String setting) {

        if (setting == "AppID") {
            if (PinchManager.getInstance().appId != null) {
                return PinchManager.getInstance().appId;
            }
        }
        else if (setting == "AppSecret") {
            if (PinchManager.getInstance().appSecret != null) {
                return PinchManager.getInstance().appSecret;
            }
        }

        Resources rc = context.getResources();
        // getIdentifier returns 0 when no resource matches.
        int resourceId = rc.getIdentifier(setting, "string", context.getPackageName());
        if (resourceId == 0) return "";
        String val = rc.getString(resourceId);
        return val;
    }

    /**
     * Strips ".png" so a file name maps to a resource name, e.g. "star.png" becomes "star"; an
     * unknown name gets the bundled icon.
     */
    public static Drawable getIcon(Context context, String name) {
        Resources resources = context.getResources();
        int Id = 0;
        try {
            Id = resources.getIdentifier(name.replace(".png", ""), "drawable", context.getPackageName());
        }
        catch (Exception ex) {
            // Falls back to the bundled icon when the lookup throws, for example on a null
            // name.
            return resources.getDrawable(R.drawable.pinch_icon_favourits);
        }
        return resources.getDrawable(Id == 0 ? R.drawable.pinch_icon_favourits : Id);
    }

    /**
     * Unlike getIcon, an unmatched name returns 0; only an exception gives the bundled icon.
     */
    public static int getIconId(Context context, String name) {
        Resources resources = context.getResources();
        int Id = 0;
        try {
            Id = resources.getIdentifier(name.replace(".png", ""), "drawable", context.getPackageName());
        }
        catch (Exception ex) {
            return R.drawable.pinch_icon_favourits;
        }
        return Id;
    }

    /**
     * Keeps def when the setting is empty or does not parse: "30" gives 30, "abc" gives def.
     */
    public static long setupSetting(Context context, String setting, long def) {
        String val = setupSetting(context,setting);
        if (!TextUtils.isEmpty(val)) {
            try {
                def = Long.parseLong(val);
            } catch (Exception ex) {
            }
        }
        return def;
    }

    /**
     * Returns "" when Play services is missing or the lookup fails; the Play services call blocks
     * and is not meant for the main thread.
     */
    public static String getAdvertisingId(Context context) {
        String id = "";
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            id = adInfo.getId();
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
        }
        return id;
    }

    /**
     * Without READ_PHONE_STATE the telephony parts stay empty, so only the ANDROID_ID varies the
     * result; a null system value becomes the text "null".
     */
    public static String getAndroidId(Context context) {
        String tmDevice = "", tmSerial = "", androidId = "";

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
        }

        androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The ANDROID_ID hash forms the high 64 bits, and the device-id hash is shifted into the
        // upper half of the low 64 bits beside the SIM serial hash.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId;
    }

    /**
     * Same as getDeviceModel, except that one manufacturer, matched ignoring case, is written in
     * fixed capitals rather than through capitalize.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        else if (manufacturer.equalsIgnoreCase("HTC")) {
            return "HTC " + model;
        }
        return capitalize(manufacturer) + " " + model;
    }
}

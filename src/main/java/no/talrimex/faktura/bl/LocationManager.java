/*
 * Decides whether the device is roaming outside Norway by reading the mobile country code from the
 * network operator, gated by a location-usage setting stored in preferences. Every public check
 * first consults isLocationUsageAllowed, so with usage disallowed the MCC comes back empty and
 * roaming is reported as false.
 */
package no.talrimex.faktura.bl;

import android.content.Context;
import android.telephony.TelephonyManager;

import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bc.PreferencesConnector;

public class LocationManager {

    private static LocationManager mInstance;

    private static final String UNKNOWN_MCC = "0";
    private static final String NORWAY_MCC = "242";

    private LocationManager() {
    }

    public static LocationManager getInstance() {
        if (mInstance == null) mInstance = new LocationManager();
        return mInstance;
    }

    public boolean isLocationUsageAllowed() {
        // When the GPS toggle feature is off, usage counts as allowed whatever the stored
        // preference says.
        return !TelenorApplication.isGPSToggleEnbled() || PreferencesConnector.getInstance().isLocationUsageAllowed();
    }

    public void setLocationUsageAllowed(boolean isEnabled) {
        PreferencesConnector.getInstance().setLocationUsageAllowed(isEnabled);
    }

    /**
     * This method is based on user's location allowance as well as his MCC.
     *
     * @return true if user has allowed the application to use his location and he is currently outside of Norway.
     */
    public boolean isUserAbroad() {
        return isLocationUsageAllowed() && isOnRoaming(TelenorApplication.getContext());
    }

    public String getMccCode(Context context) {
        if (!isLocationUsageAllowed()) return "";
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tel.getNetworkOperator();
        int mcc = 0;
        if (networkOperator != null && networkOperator.length() >= 3) {
            // The first three characters of the operator string are parsed as the MCC; e.g.
            // "24201" gives 242.
            mcc = Integer.parseInt(networkOperator.substring(0, 3));
        }
        return Integer.toString(mcc);
    }

    public boolean isOnRoaming(Context context) {
        if (!isLocationUsageAllowed()) return false;
        String mcc = getMccCode(context);
        // Both the Norway code and the "0" fallback for a null or too-short operator string count
        // as not roaming; "23410" gives "234" and returns true.
        return !(NORWAY_MCC.equals(mcc) || UNKNOWN_MCC.equals(mcc));
    }
}

// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// The licence check stays in force: this stand-in has no way to verify a key, so every activation
// is refused and the engine stays not activated. Nothing here makes or accepts a key.
package com.obdator.engine;

import android.content.Context;

import java.util.EnumSet;

public final class EngineLicenseManager {

    /** The state of an activated licence. */
    public static class LicenseState {
        public boolean isActivated;
        public String keyCode;
    }

    private EngineLicenseManager() {
    }

    /**
     * Always refuses: the key cannot be checked, so the licence is not activated and no option
     * is set.
     */
    public static void initLicense(Context context, String licenseKey, EnumSet<InitOptionsEnum> options)
            throws LmExceptions.WRLicenseManagerLicenseCheckFailure, LmExceptions.WRLicenseManagerUnexpectedError {
        Logging.d("initLicense refused, options " + options);
        throw new LmExceptions.WRLicenseManagerLicenseCheckFailure("License check failed: the key could not be verified");
    }

    /**
     * Null while no licence has been activated on this device, which with this stand-in is always.
     */
    public static LicenseState getLicenseState(Context context) {
        return null;
    }

    /** Options come with an activated licence; as none is ever activated here, none is set. */
    static boolean isInitOptionSet(Context context, InitOptionsEnum option) {
        return false;
    }
}

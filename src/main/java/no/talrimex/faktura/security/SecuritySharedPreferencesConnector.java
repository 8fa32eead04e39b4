/*
 * Persists the security feature's flags and timestamps in one private SharedPreferences file,
 * reached through a lazily created shared instance. Timestamps are stored as epoch milliseconds,
 * with 0 meaning unset. Each Calendar setter writes 0 for null, and each getter turns 0 back into
 * null and otherwise builds a fresh Calendar. Writes use apply(), so the in-memory value is
 * visible to the next read at once while the disk write finishes in the background. Booleans
 * default to false and the interval to 0 when nothing was stored.
 */
package no.talrimex.faktura.security;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import no.talrimex.faktura.TelenorApplication;

class SecuritySharedPreferencesConnector {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SecuritySharedPreferencesConnector mInstance;
    private final SharedPreferences mSharedPreferences;

    /**
     * Each key is a separate entry in the same preferences file; changing a key string orphans any
     * value already stored under the old one.
     */
    private static final String KEY_ANTI_VIRUS_ENABLED = "no.talrimex.faktura.security.AntiVirusEnabled";
    private static final String KEY_ELIGIBLE = "no.talrimex.faktura.security.Eligible";
    private static final String KEY_LAST_SCAN = "no.talrimex.faktura.security.LastScan";
    private static final String KEY_LAST_ELIGIBLE_SCAN = "no.talrimex.faktura.security.LastEligibleScan";
    private static final String KEY_LAST_ELIGIBLE_SCAN_INTERVAL = "no.talrimex.faktura.security.LastEligibleScanInterval";
    private static final String KEY_LAST_ELIGIBLE_RESULT_STRING = "no.talrimex.faktura.security.LastEligibleScanResultString";
    private static final String KEY_LICENSE_DEACTIVATED = "no.talrimex.faktura.security.LICENSE_DEACTIVATED";
    private static final String KEY_LAST_LICENSE_DEACTIVATION_FAIL = "no.talrimex.faktura.security.LAST_LICENSE_DEACTIVATION_FAIL";


    /**
     * The first call creates the instance, which needs the application context to be available
     * already.
     */
    public static SecuritySharedPreferencesConnector getInstance() {
        if (mInstance == null) {
            mInstance = new SecuritySharedPreferencesConnector();
        }
        return mInstance;
    }

    private SecuritySharedPreferencesConnector() {
        // The file name is the class's fully qualified name, so renaming or moving the class
        // switches to a new, empty file.
        mSharedPreferences = TelenorApplication.getTelenorApplicationContext().getSharedPreferences(SecuritySharedPreferencesConnector.class.getName(), Context.MODE_PRIVATE);
    }

    public void setAntiVirusEnabled(boolean isEnabled) {
        mSharedPreferences.edit().putBoolean(KEY_ANTI_VIRUS_ENABLED, isEnabled).apply();
    }

    public boolean isAntiVirusEnabled() {
        return mSharedPreferences.getBoolean(KEY_ANTI_VIRUS_ENABLED, false);
    }

    public void setLastScan (Calendar calendar) {
        // Null is stored as 0, the same value the getter treats as no scan; for example,
        // setLastScan(null) followed by getLastScan() gives null.
        final long lastScanMillis = calendar == null ? 0 : calendar.getTimeInMillis();
        mSharedPreferences.edit().putLong(KEY_LAST_SCAN, lastScanMillis).apply();
    }

    public Calendar getLastScan() {
        final long lastScanMillis = mSharedPreferences.getLong(KEY_LAST_SCAN, 0);
        // A Calendar set to exactly epoch millisecond 0 cannot be told apart from unset and also
        // reads back as null.
        if (lastScanMillis == 0) {
            return null;
        } else {
            // Calendar.getInstance uses the default time zone and locale; only the instant comes
            // from storage, and each call returns a new object.
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastScanMillis);
            return calendar;
        }
    }

    public void setLicenseDeactivated (boolean licenseDeactivated) {
        mSharedPreferences.edit().putBoolean(KEY_LICENSE_DEACTIVATED, licenseDeactivated).apply();
    }

    public boolean isLicenseDeactivated() {
        return mSharedPreferences.getBoolean(KEY_LICENSE_DEACTIVATED, false);
    }

    public void setLastLicenseDeactivationFail (Calendar calendar) {
        // Uses the same 0-for-null encoding as the last scan time, so a cleared failure reads back
        // as null.
        final long lastDeactivationFailMillis = calendar == null ? 0 : calendar.getTimeInMillis();
        mSharedPreferences.edit().putLong(KEY_LAST_LICENSE_DEACTIVATION_FAIL, lastDeactivationFailMillis).apply();
    }

    public Calendar getLastLicenseDeactivationFail() {
        final long lastDeactivationFailMillis = mSharedPreferences.getLong(KEY_LAST_LICENSE_DEACTIVATION_FAIL, 0);
        if (lastDeactivationFailMillis == 0) {
            return null;
        } else {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastDeactivationFailMillis);
            return calendar;
        }
    }

    public void setEligible(boolean isEligible) {
        mSharedPreferences.edit().putBoolean(KEY_ELIGIBLE, isEligible).apply();
    }

    public boolean isEligible() {
        return mSharedPreferences.getBoolean(KEY_ELIGIBLE, false);
    }

    public void setLastEligibleScan (Calendar calendar) {
        // Uses the same 0-for-null encoding; getLastEligibleScan turns a stored 0 back into null.
        final long lastScanMillis = calendar == null ? 0 : calendar.getTimeInMillis();
        mSharedPreferences.edit().putLong(KEY_LAST_ELIGIBLE_SCAN, lastScanMillis).apply();
    }

    public Calendar getLastEligibleScan() {
        final long lastScanMillis = mSharedPreferences.getLong(KEY_LAST_ELIGIBLE_SCAN, 0);
        if (lastScanMillis == 0) {
            return null;
        } else {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastScanMillis);
            return calendar;
        }
    }

    /**
     * Stored as given, with no unit or range check; a saved 0 looks the same to the getter as no
     * value at all.
     */
    public void setLastEligibleScanInterval (long interval) {
        mSharedPreferences.edit().putLong(KEY_LAST_ELIGIBLE_SCAN_INTERVAL, interval).apply();
    }

    public long getLastEligibleScanInterval() {
        return mSharedPreferences.getLong(KEY_LAST_ELIGIBLE_SCAN_INTERVAL, 0);
    }

    /**
     * Stored as given under its own key; when nothing was stored, the getter returns the default
     * passed to getString rather than null.
     */
    public void setLastEligibleScanResultString(String stringId) {
        mSharedPreferences.edit().putString(KEY_LAST_ELIGIBLE_RESULT_STRING, stringId).apply();
    }

    public String getLastEligibleScanResultString() {
        return mSharedPreferences.getString(KEY_LAST_ELIGIBLE_RESULT_STRING, "");
    }
}

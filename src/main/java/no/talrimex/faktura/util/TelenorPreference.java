/*
 * Holds one process-wide SharedPreferences file and offers typed get and set calls on it. The
 * instance is null until init runs, and getInstance does no check, so a call before init fails
 * with NullPointerException when a value is read or written.
 */
package no.talrimex.faktura.util;

import android.content.Context;
import android.content.SharedPreferences;

import no.talrimex.faktura.network.framework.TelenorConstants;

/**
 * The app's own preferences file ({@link TelenorConstants#APPLICATION_PREF}). Must be initialised
 * in Application#onCreate before getInstance is used.
 */
public class TelenorPreference {

    private static TelenorPreference instance;
    private final SharedPreferences mPreferences;

    private TelenorPreference(Context context) {
        mPreferences = context.getSharedPreferences(TelenorConstants.APPLICATION_PREF, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // The application context is kept so no activity is held by the static instance. Calling
        // init again replaces the instance.
        instance = new TelenorPreference(context.getApplicationContext());
    }

    public static TelenorPreference getInstance() {
        return instance;
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        // As with any SharedPreferences read, a key stored with a different type throws
        // ClassCastException rather than returning the default.
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void setBooleanValue(String key, boolean value) {
        // commit writes synchronously on the calling thread; its boolean result is not passed back
        // to the caller.
        mPreferences.edit().putBoolean(key, value).commit();
    }

    public int getIntValue(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public void setIntValue(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }
}

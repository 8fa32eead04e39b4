// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// Only the members the engine's callers use. The engine's settings live in a private
// SharedPreferences file of their own.
package com.obdator.engine;

import android.content.Context;
import android.content.SharedPreferences;

final class AppPreferencesEngine {

    private static final String PREFS_NAME = "com.obdator.engine.preferences";

    /** The master switch is on until something turns it off; every other flag starts off. */
    private static final String DEFAULT_ON = "PREF_ACTIVE_PROTECTION_MASTER_SWITCH";

    private AppPreferencesEngine() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static boolean getBooleanPreference(Context context, String key) {
        return prefs(context).getBoolean(key, DEFAULT_ON.equals(key));
    }

    static void setBooleanPreference(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    static void setStringPreference(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}

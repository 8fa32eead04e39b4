// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// Only the members the engine's callers use. Engine log lines go to logcat under one tag.
package com.obdator.engine;

import android.util.Log;

final class Logging {

    private static final String TAG = "SecurityEngine";

    private Logging() {
    }

    static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}

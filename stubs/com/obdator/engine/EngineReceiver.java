// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// Plain: the install shield checks newly installed packages only with an activated licence, which
// is never activated here, so no receiver is registered.
package com.obdator.engine;

import android.content.Context;

final class EngineReceiver {

    private EngineReceiver() {
    }

    static void startEngineReceiver(Context context) {
    }

    static void shutdownEngineReceiver(Context context) {
    }
}

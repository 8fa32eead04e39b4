// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// Hears every event the engine sends, in the process that registered it.
package com.obdator.engine;

import android.content.Intent;

public interface ActiveProtectionListener {

    void onActiveProtectionEvent(Intent event);
}

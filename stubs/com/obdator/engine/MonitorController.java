// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// Plain: the monitors chosen by the flags run only with an activated licence, which is never
// activated here, so none is started.
package com.obdator.engine;

import android.content.Context;
import android.os.Handler;

final class MonitorController {

    MonitorController(Context context, int flags) {
    }

    MonitorController start(Handler handler) {
        return this;
    }

    void stop() {
    }
}

// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// Plain: below Android 4.1 the engine follows the system log for app starts, only with an
// activated licence, which is never activated here: the scanner ends at once and reports nothing.
package com.obdator.engine;

import android.content.Context;
import android.os.Handler;

final class LogScanner implements Runnable {

    LogScanner(Context context, Handler handler) {
    }

    @Override
    public void run() {
    }

    void stop() {
    }
}

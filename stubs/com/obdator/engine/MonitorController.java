// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// Runs the monitors chosen by the flags on the given handler. Only the execution monitor is
// provided: while the execution shield is applied it looks at the running app processes every
// 30 seconds and reports those named in the local definitions (see Scanner). The file system and
// web monitors (flags 2, 4, 8) are not provided by this stand-in.
package com.obdator.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import java.util.List;

final class MonitorController {

    static final int MONITOR_EXECUTION = 1;

    private static final long POLL_INTERVAL_MS = 30 * 1000;

    private final Context context;
    private final int flags;
    private Handler handler;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            checkRunningProcesses();
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    MonitorController(Context context, int flags) {
        this.context = context.getApplicationContext();
        this.flags = flags;
    }

    MonitorController start(Handler handler) {
        this.handler = handler;
        if ((flags & MONITOR_EXECUTION) != 0) {
            handler.post(poll);
        }
        return this;
    }

    void stop() {
        if (handler != null) {
            handler.removeCallbacks(poll);
        }
    }

    private void checkRunningProcesses() {
        if (!ShieldController.isExecutionShieldApplied() || !EngineLicenseManager.isEngineActivated(context)) {
            return;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pkgList == null) {
                continue;
            }
            for (String packageName : process.pkgList) {
                String[] definition = Scanner.findPackageDefinition(packageName);
                if (definition != null && MalwareFoundAppList.add(context, packageName, definition[1],
                        DefinitionCategoryEnum.valueOf(definition[2]))) {
                    EngineReceiver.sendEvent(context, ActiveProtectionEvents.EventTypes.IS_DETECTION, packageName, definition[1]);
                }
            }
        }
    }
}

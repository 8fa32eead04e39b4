// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// Used only below Android 4.1: follows the system log for app starts and reports started packages
// named in the local definitions (see Scanner) through the handler.
package com.obdator.engine;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LogScanner implements Runnable {

    private static final Pattern START_COMPONENT = Pattern.compile("cmp=([\\w.]+)/");

    private final Context context;
    private final Handler handler;
    private volatile boolean stopped = false;
    private volatile Process logcat;

    LogScanner(Context context, Handler handler) {
        this.context = context.getApplicationContext();
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "brief", "ActivityManager:I", "*:S"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
            String line;
            while (!stopped && (line = reader.readLine()) != null) {
                Matcher matcher = START_COMPONENT.matcher(line);
                if (line.contains("START") && matcher.find()) {
                    report(matcher.group(1));
                }
            }
        } catch (IOException e) {
            Logging.d("log scanner stopped: " + e.getMessage());
        }
    }

    private void report(final String packageName) {
        final String[] definition = Scanner.findPackageDefinition(packageName);
        if (definition == null || !ShieldController.isExecutionShieldApplied()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (MalwareFoundAppList.add(context, packageName, definition[1], DefinitionCategoryEnum.valueOf(definition[2]))) {
                    EngineReceiver.sendEvent(context, ActiveProtectionEvents.EventTypes.IS_DETECTION, packageName, definition[1]);
                }
            }
        });
    }

    void stop() {
        stopped = true;
        if (logcat != null) {
            logcat.destroy();
        }
    }
}

// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// The install shield: while active protection runs, each newly installed or replaced package is
// checked against the local definitions (see Scanner). Also sends engine events to the listeners
// and to the app's handler class (stored as "hcEHClassName").
package com.obdator.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

final class EngineReceiver extends BroadcastReceiver {

    private static EngineReceiver receiver;

    static synchronized void startEngineReceiver(Context context) {
        if (receiver == null) {
            receiver = new EngineReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addDataScheme("package");
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
    }

    static synchronized void shutdownEngineReceiver(Context context) {
        if (receiver != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() == null || !ActiveProtection.getInstallShieldEnabled(context)
                || !EngineLicenseManager.isEngineActivated(context)) {
            return;
        }
        String packageName = intent.getData().getSchemeSpecificPart();
        sendEvent(context, ActiveProtectionEvents.EventTypes.IS_SCAN_START, packageName, null);
        String[] definition = Scanner.findPackageDefinition(packageName);
        if (definition != null) {
            MalwareFoundAppList.add(context, packageName, definition[1], DefinitionCategoryEnum.valueOf(definition[2]));
            sendEvent(context, ActiveProtectionEvents.EventTypes.IS_DETECTION, packageName, definition[1]);
        }
        sendEvent(context, ActiveProtectionEvents.EventTypes.IS_SCAN_COMPLETE, packageName, null);
    }

    static void sendEvent(Context context, ActiveProtectionEvents.EventTypes type, String item, String threatName) {
        Intent event = new Intent(ActiveProtectionEvents.ACTION_EVENT);
        event.putExtra(ActiveProtectionEvents.EXTRA_EVENT_TYPE, type.name());
        event.putExtra(ActiveProtectionEvents.EXTRA_ITEM, item);
        if (threatName != null) {
            event.putExtra(ActiveProtectionEvents.EXTRA_THREAT_NAME, threatName);
        }
        Logging.d("event " + type + " " + item);
        ListenerRegistry.notifyListeners(event);

        String handlerClassName = AppPreferencesEngine.getStringPreference(context, "hcEHClassName");
        if (handlerClassName != null) {
            event.setClassName(context, handlerClassName);
            try {
                context.startService(event);
            } catch (IllegalStateException e) {
                // Background start refused by the system
                Logging.d("event not delivered to " + handlerClassName + ": " + e.getMessage());
            }
        }
    }
}

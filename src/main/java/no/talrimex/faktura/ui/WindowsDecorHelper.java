/*
 * Static helper that turns on the translucent status bar flag only where the platform supports it.
 */
package no.talrimex.faktura.ui;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * Helpers for the window decoration of the activities.
 */
public class WindowsDecorHelper {

    /**
     * Private, so the class is used only through its static method.
     */
    private WindowsDecorHelper() {
    }

    /**
     * Makes the status bar translucent on API level 19 and above; older versions are left as they
     * are.
     */
    public static void enableTranslucentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}

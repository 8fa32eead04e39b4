/*
 * Reads screen-class flags from boolean resources, which Android resolves for the current
 * configuration, and measures the window width in pixels.
 */
package com.talsano.surveys.utils

import android.content.res.Resources
import android.graphics.Point
import android.os.Build
import android.view.WindowManager
import com.talsano.surveys.R
import kotlin.jvm.JvmStatic

internal object ScreenUtils {
    @JvmStatic
    fun isWideScreen(resources: Resources): Boolean {
        return resources.getBoolean(R.bool.isWideScreen)
    }

    fun isLandscapeOrientation(resources: Resources): Boolean {
        return resources.getBoolean(R.bool.isLandscape)
    }

    @JvmStatic
    fun getScreenWidth(windowManager: WindowManager): Int {
        // API 30 and later read the current window bounds, while older versions fill a Point from
        // the default display.
        return if (Build.VERSION.SDK_INT >= 30) {
            windowManager.currentWindowMetrics.bounds.width()
        } else {
            val size = Point()
            windowManager.defaultDisplay.getSize(size)
            size.x
        }
    }
}

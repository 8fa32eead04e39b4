/*
 * Converts colors for theming: it rebuilds a color's alpha from a 0–1 opacity while keeping its
 * RGB channels, and picks black or white text for a background by comparing the weighted
 * brightness of its channels against a fixed threshold.
 */
package com.talsano.surveys.presentation.theming

import android.graphics.Color
import androidx.annotation.ColorInt
import kotlin.math.roundToInt

object ColorHelper {
    /**
     * The weights sum to 1010, so pure white (255 in each channel) scores 257.55 after the
     * division by 1000.
     */
    private const val redBrightness = 299
    private const val greenBrightness = 597
    private const val blueBrightness = 114
    private const val contrastThreshold = 130.0

    @JvmStatic
    @ColorInt
    fun getArgbValue(@ColorInt fromColor: Int, opacity: Float): Int {
        // Any alpha already in fromColor is replaced; opacity 0.5 gives alpha 128, because 127.5
        // rounds up.
        return Color.argb(
            (255 * opacity).roundToInt(),
            Color.red(fromColor),
            Color.green(fromColor),
            Color.blue(fromColor)
        )
    }

    @ColorInt
    fun getContrastColor(@ColorInt forColor: Int): Int {
        // Weighted brightness of the channels, scaled by 1000
        val brightness =
            Color.red(forColor) * redBrightness +
                Color.green(forColor) * greenBrightness +
                Color.blue(forColor) * blueBrightness

        // Example: pure red gives 255 × 299 = 76245, or 76.2, so white is returned; yellow (255,
        // 255, 0) gives 228.5, so black is returned.
        return if ((brightness / 1000.0) > contrastThreshold) {
            Color.BLACK
        } else {
            Color.WHITE
        }
    }
}

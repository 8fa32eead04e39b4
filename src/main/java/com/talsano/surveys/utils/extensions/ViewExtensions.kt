/*
 * Clips a view's children to the outline of its background, and reads dimension resources as whole
 * pixels.
 */
package com.talsano.surveys.utils.extensions

import android.annotation.TargetApi
import android.os.Build
import android.view.View
import android.view.ViewOutlineProvider
import androidx.annotation.DimenRes

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
internal fun View.clipChildrenToBackground() {
    outlineProvider = ViewOutlineProvider.BACKGROUND
    clipToOutline = true
}

internal fun View.getDimensionPx(@DimenRes resId: Int) = resources.getDimensionPixelSize(resId)

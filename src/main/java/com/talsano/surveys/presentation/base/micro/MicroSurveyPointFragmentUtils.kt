/*
 * Makes a card wrap its content when shown as a dialog and fill its parent otherwise; its layout
 * params must be MarginLayoutParams or the cast throws.
 */
package com.talsano.surveys.presentation.base.micro

import android.view.ViewGroup
import androidx.cardview.widget.CardView

fun CardView.adjustCardHeightToPresentationStyle(isDialog: Boolean) {
    layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
        height = if (isDialog) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
    }
}

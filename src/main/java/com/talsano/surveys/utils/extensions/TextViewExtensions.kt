/*
 * Sets TextView content and hides views that have nothing to show. Also renders HTML with tappable
 * links, gives text and links one color, and lets a scrollable EditText keep touch events away
 * from its scrolling parent.
 */
package com.talsano.surveys.utils.extensions

import android.annotation.SuppressLint
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.text.HtmlCompat

internal fun TextView.setTextOrHide(text: String?) {
    visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
    setText(text)
}

internal fun TextView.setHtmlTextOrHide(text: String?) {
    visibility =
        if (text?.isBlank() != false) {
            View.GONE
        } else {
            View.VISIBLE
        }
    val spannable = HtmlCompat
        .fromHtml(text.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY)
        .let { SpannableString(it) }
    setText(spannable)
    isClickable = true
    setLinksClickable(true)
    movementMethod = LinkMovementMethod.getInstance()
}

internal fun TextView.setHtmlTextColor(@ColorInt color: Int) {
    setTextColor(color)
    setLinkTextColor(color)
}

@SuppressLint("ClickableViewAccessibility")
internal fun EditText.allowInnerScrolling() {
    setOnTouchListener { _, event ->
        val canScroll = canScrollVertically(-1) || canScrollVertically(1)
        val actionUpOrCancel = event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL
        val keepPressed = canScroll && !actionUpOrCancel

        parent?.requestDisallowInterceptTouchEvent(keepPressed)

        return@setOnTouchListener false
    }
}

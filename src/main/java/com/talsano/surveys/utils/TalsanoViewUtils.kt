/*
 * Keeps survey cards, content and bottom views clear of system bars, cutouts and the on-screen
 * keyboard. Each helper registers a callback on a view, and that callback rewrites margins or
 * padding whenever insets are dispatched. The insets are returned unconsumed, so children still
 * receive them. A new inset listener on the same view replaces the earlier one.
 */
package com.talsano.surveys.utils

import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import com.talsano.surveys.R

internal object TalsanoViewUtils {
    fun applySafeCardMargins(
        cardView: CardView,
        isDialog: Boolean,
    ) {
        // Only the top margin follows the insets; left, right and bottom keep their layout values.
        // In dialog mode a fixed dimension is added, so a 24px status bar with a 16px dialog space
        // gives a 40px top margin.
        ViewCompat.setOnApplyWindowInsetsListener(cardView) { view, windowInsets ->
            val insets =
                windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                        or WindowInsetsCompat.Type.displayCutout()
                        or WindowInsetsCompat.Type.ime(),
                )
            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            val topOffset =
                if (isDialog) {
                    view.resources.getDimensionPixelSize(R.dimen.talsano_micro_survey_dialog_top_space)
                } else {
                    0
                }
            params.setMargins(
                params.leftMargin,
                insets.top + topOffset,
                params.rightMargin,
                params.bottomMargin,
            )
            view.layoutParams = params
            windowInsets
        }
    }

    fun applySafeContentPaddings(rootView: View) {
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, windowInsets ->
            val insets =
                if (ScreenUtils.isLandscapeOrientation(view.resources)) {
                    windowInsets.getInsets(
                        WindowInsetsCompat.Type.systemBars()
                            or WindowInsetsCompat.Type.displayCutout()
                            or WindowInsetsCompat.Type.ime(),
                    )
                } else {
                    windowInsets.getInsets(
                        WindowInsetsCompat.Type.systemBars()
                            or WindowInsetsCompat.Type.displayCutout(),
                    )
                }
            val horizontalExtraPadding =
                view.resources
                    .getDimensionPixelSize(R.dimen.talsano_horizontal_insets_extra_padding)
            // Top padding is kept as it was. Bottom padding is set to the inset bottom, and each
            // side gets the extra horizontal padding added to its inset.
            view.setPadding(
                insets.left + horizontalExtraPadding,
                view.paddingTop,
                insets.right + horizontalExtraPadding,
                insets.bottom,
            )
            windowInsets
        }
    }

    /**
     * Observes when the keyboard's is shown.
     * It means the change of WindowInsetsCompat.Type.ime(). isVisible equals:
     * - false when: the animation is hiding the keyboard.
     * - true when: the animation is showing the keyboard.
     *
     */
    fun observeShowKeyboardAnimationEnd(
        rootView: View,
        onAnimationEnd: () -> Unit,
    ) {
        // DISPATCH_MODE_STOP stops the animation from being dispatched to child views, and
        // onProgress passes the insets through unchanged. onEnd runs the callback only if the
        // keyboard is visible once the animation finishes, so hiding animations are ignored.
        ViewCompat.setWindowInsetsAnimationCallback(
            rootView,
            object : WindowInsetsAnimationCompat.Callback(DISPATCH_MODE_STOP) {
                override fun onProgress(
                    insets: WindowInsetsCompat,
                    runningAnimations: MutableList<WindowInsetsAnimationCompat>,
                ) = insets

                override fun onEnd(animation: WindowInsetsAnimationCompat) {
                    ViewCompat.getRootWindowInsets(rootView)?.let { windowInsetsCompat ->
                        if (windowInsetsCompat.isVisible(WindowInsetsCompat.Type.ime())) {
                            onAnimationEnd()
                        }
                    }
                }
            },
        )
    }

    fun applyKeyboardMargin(
        contentWrapper: View,
        bottomViews: List<View>,
    ) {
        // In landscape no listener is registered, and applySafeContentPaddings covers the keyboard
        // instead.
        if (ScreenUtils.isLandscapeOrientation(contentWrapper.resources)) return
        ViewCompat.setOnApplyWindowInsetsListener(
            contentWrapper,
            BottomMarginKeyboardInsetsListener(contentWrapper, bottomViews),
        )
    }

    /**
     * Raises the content wrapper by the part of the keyboard height that the bottom views do not
     * already cover.
     */
    private class BottomMarginKeyboardInsetsListener(
        private val contentWrapper: View,
        private val bottomViews: List<View>,
    ) : OnApplyWindowInsetsListener {
        override fun onApplyWindowInsets(
            v: View,
            insets: WindowInsetsCompat,
        ): WindowInsetsCompat {
            val targetMargin = getTargetMargin(insets)
            val params = contentWrapper.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(
                params.leftMargin,
                params.topMargin,
                params.rightMargin,
                targetMargin,
            )
            contentWrapper.layoutParams = params
            return insets
        }

        private fun getTargetMargin(insets: WindowInsetsCompat): Int {
            // The ime bottom insets includes the navigation bar height so we remove this height
            val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            // A zero keyboard inset means the keyboard is hidden, so the margin resets to 0.
            if (imeBottom == 0) {
                return 0
            }

            val navigationBarBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            val keyboardHeight = imeBottom - navigationBarBottom

            // For example, an ime bottom of 900 and a nav bar of 100 give a keyboard height of
            // 800. Bottom views totalling 300 then leave a margin of 500, while totals of 800 or
            // more give 0. Views not yet laid out count as height 0.
            val totalBottomViewsHeight = bottomViews.sumOf { it.height }
            return if (totalBottomViewsHeight >= keyboardHeight) {
                0
            } else {
                keyboardHeight - totalBottomViewsHeight
            }
        }
    }
}

/*
 * Builds focus-aware backgrounds for answer items, text inputs and focus rings. Each public
 * builder makes a focused and an unfocused GradientDrawable and joins them through
 * createStateListDrawable, so the view's focused state decides which one is drawn. Fills use the
 * scheme's answer color faded to the AnswerBackground opacity, while focus and error borders come
 * from app color resources.
 */
package com.talsano.surveys.presentation.theming

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import androidx.core.content.ContextCompat
import com.talsano.surveys.R
import com.talsano.surveys.entities.colors.MicroColorControlOpacity
import com.talsano.surveys.entities.survey.theme.MicroColorScheme
import com.talsano.surveys.presentation.theming.ColorHelper.getArgbValue

object MicroDrawableFactory {
    /**
     * isSelected is read only while building, so the drawable has to be rebuilt when the selection
     * changes.
     */
    fun createAnswerItemBackground(context: Context, colorScheme: MicroColorScheme, isSelected: Boolean): Drawable {
        val answerColorArgb = getArgbValue(
            colorScheme.answer,
            MicroColorControlOpacity.AnswerBackground.opacityValue
        )
        val borderRadius = context.resources.getDimension(R.dimen.talsano_micro_question_border_radius)
        val focusedDrawable = GradientDrawable().apply {
            setColor(answerColorArgb)
            setStroke(getDefaultBorderWidth(context), getFocusColor(context))
            this.cornerRadius = borderRadius
        }
        val unfocusedDrawable = GradientDrawable().apply {
            this.cornerRadius = borderRadius
            setColor(answerColorArgb)
            // Without focus, only a selected item shows an outline, drawn in the full answer
            // color; focus always shows the focus-colored border instead.
            if (isSelected) {
                setStroke(getDefaultBorderWidth(context), colorScheme.answer)
            }
        }
        return createStateListDrawable(focusedDrawable, unfocusedDrawable)
    }

    /**
     * isError defaults to false, which gives a plain input with no border until it is focused.
     */
    fun createInputTextBackground(
        context: Context,
        colorScheme: MicroColorScheme,
        isError: Boolean = false
    ): Drawable {
        val itemBackgroundArgb = getArgbValue(
            colorScheme.answer,
            MicroColorControlOpacity.AnswerBackground.opacityValue
        )
        val borderRadius = context.resources.getDimension(R.dimen.talsano_micro_input_border_radius)
        val borderWidth = getDefaultBorderWidth(context)
        val focusedDrawable = GradientDrawable().apply {
            setColor(itemBackgroundArgb)
            // An error keeps the error color on the border even while focused; otherwise focus
            // shows the answer color.
            setStroke(borderWidth, if (isError) getErrorColor(context) else colorScheme.answer)
            cornerRadius = borderRadius
        }
        val unfocusedDrawable = GradientDrawable().apply {
            setColor(itemBackgroundArgb)
            cornerRadius = borderRadius
            if (isError) {
                setStroke(borderWidth, getErrorColor(context))
            }
        }

        return createStateListDrawable(focusedDrawable, unfocusedDrawable)
    }

    /**
     * The default cornerRadius of 0 gives square corners. The fill stays transparent in both
     * states, so only the stroke shows up, and only on focus.
     */
    fun createFocusBorderBackground(
        context: Context,
        cornerRadius: Float = 0f
    ): Drawable {
        val focusedDrawable = GradientDrawable().apply {
            this.cornerRadius = cornerRadius
            setColor(Color.TRANSPARENT)
            setStroke(getDefaultBorderWidth(context), getFocusColor(context))
        }
        val unfocusedDrawable = createTransparentBackground()
        return createStateListDrawable(focusedDrawable, unfocusedDrawable)
    }

    fun createTransparentBackground(): Drawable {
        return GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
        }
    }

    /**
     * The focused entry must be added before the catch-all empty state set, since the first
     * matching entry wins.
     */
    private fun createStateListDrawable(focusedDrawable: Drawable, unfocusedDrawable: Drawable): StateListDrawable {
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), focusedDrawable)
            addState(intArrayOf(), unfocusedDrawable)
        }
    }

    private fun getFocusColor(context: Context): Int {
        return ContextCompat.getColor(context, R.color.talsano_focus_border)
    }

    private fun getErrorColor(context: Context): Int = ContextCompat.getColor(context, R.color.talsano_micro_error)

    /**
     * getDimensionPixelSize returns whole pixels, which is the int width that setStroke expects.
     */
    private fun getDefaultBorderWidth(context: Context): Int {
        return context.resources.getDimensionPixelSize(R.dimen.talsano_micro_border_width_default)
    }
}

/*
 * Builds themed button backgrounds and text colors from a MicroColorScheme. The filled and
 * outlined backgrounds are rounded rectangles whose fill or stroke color follows the enabled
 * state. withFocusOffsetBorder then wraps each of them in a two-layer drawable whose top layer
 * draws a focus border only while focused, pushed outside the button's bounds. Text is black or
 * white depending on contrast with the button color, and fades when disabled. The close button
 * gets only the focus layer, with its own corner radius.
 */
package com.talsano.surveys.presentation.theming

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import com.talsano.surveys.R
import com.talsano.surveys.entities.colors.MicroColorControlOpacity
import com.talsano.surveys.entities.survey.theme.MicroColorScheme
import com.talsano.surveys.presentation.theming.ColorHelper.getArgbValue
import com.talsano.surveys.presentation.theming.ColorHelper.getContrastColor

object MicroButtonDrawableFactory {
    fun createFilledButtonBackground(context: Context, colorScheme: MicroColorScheme): Drawable {
        // ColorStateList uses the first spec that matches, so the enabled entry comes first. Each
        // spec pairs by index with the colors array below.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_enabled)
        )
        // The disabled fill is the button color faded to the ButtonDisabled opacity.
        val colors = intArrayOf(
            colorScheme.button,
            getArgbValue(
                colorScheme.button,
                MicroColorControlOpacity.ButtonDisabled.opacityValue
            )
        )

        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = context.resources.getDimension(R.dimen.talsano_micro_button_radius)
            color = ColorStateList(states, colors)
        }.withFocusOffsetBorder(context)
    }

    fun createOutlinedButtonBackground(context: Context, colorScheme: MicroColorScheme): Drawable {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_enabled)
        )

        // Opacity 1.0 forces alpha 255 on the enabled stroke. The disabled stroke uses the answer
        // color, not the button color.
        val colors = intArrayOf(
            getArgbValue(colorScheme.button, 1.0f),
            getArgbValue(
                colorScheme.answer,
                MicroColorControlOpacity.OutlinedButtonBorderDisabled.opacityValue
            )
        )
        val borderWidth =
            context.resources.getDimensionPixelSize(R.dimen.talsano_micro_border_width_default)

        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = context.resources.getDimension(R.dimen.talsano_micro_button_radius)
            setStroke(borderWidth, ColorStateList(states, colors))
        }.withFocusOffsetBorder(context)
    }

    fun createButtonTextColorStateList(colorScheme: MicroColorScheme): ColorStateList {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_enabled)
        )

        // The disabled color is derived from colors[0], so it is always the same black or white at
        // the ButtonTextDisabled opacity.
        val colors = IntArray(2)
        colors[0] = getContrastColor(colorScheme.button)
        colors[1] = getArgbValue(
            colors[0],
            MicroColorControlOpacity.ButtonTextDisabled.opacityValue
        )

        return ColorStateList(states, colors)
    }

    fun createCloseButtonBackground(context: Context): Drawable {
        return createFocusedButtonDrawable(
            context,
            context.resources.getDimension(R.dimen.talsano_micro_close_button_focus_border_radius)
        )
    }

    /**
     * Layer 0 is the receiver and layer 1 is the focus border, so the border is drawn on top of
     * the background.
     */
    private fun Drawable.withFocusOffsetBorder(context: Context): Drawable {
        val layers = arrayOf(
            this,
            createFocusedButtonDrawable(
                context,
                context.resources.getDimension(R.dimen.talsano_micro_button_radius)
            )
        )
        val offset = context.resources.getDimensionPixelSize(R.dimen.talsano_micro_button_focus_offset)

        return LayerDrawable(layers).apply {
            // A negative inset grows layer 1 beyond the bounds on every side; with a 4 px offset,
            // a 100×40 button gets its border drawn around 108×48.
            setLayerInset(1, -offset, -offset, -offset, -offset)
        }
    }

    private fun createFocusedButtonDrawable(context: Context, cornerRadius: Float): Drawable {
        // createFocusBorderBackground already switches on focus itself, so the focus state is
        // checked twice, at both levels.
        val focused = MicroDrawableFactory.createFocusBorderBackground(context, cornerRadius)
        val unfocused = MicroDrawableFactory.createTransparentBackground()

        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), focused)
            // The empty state set matches every state and is added last. If it came first, it
            // would hide the focused entry.
            addState(intArrayOf(), unfocused)
        }
    }
}

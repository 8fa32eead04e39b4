/*
 * Supplies ripple and tinted selection-icon drawables for answers. createRipple fades the answer
 * color to the Pressed opacity and uses it as the ripple color and as the tint of an oval mask
 * that bounds the ripple. createDrawable loads the icon resource that the selection type names and
 * recolors it with the answer color.
 */
package com.talsano.surveys.presentation.theming

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.talsano.surveys.entities.attributes.MicroTalsanoSelectionType
import com.talsano.surveys.entities.colors.MicroColorControlOpacity
import com.talsano.surveys.entities.survey.theme.MicroColorScheme
import com.talsano.surveys.presentation.theming.ColorHelper.getArgbValue

object MicroSelectionDrawableFactory {

    fun createRipple(colorScheme: MicroColorScheme): RippleDrawable {
        // The null content layer means the ripple has no background of its own, so only the
        // pressed feedback is drawn.
        return getArgbValue(
            colorScheme.answer,
            MicroColorControlOpacity.Pressed.opacityValue
        ).let { rippleColor ->
            RippleDrawable(
                ColorStateList.valueOf(rippleColor),
                null,
                createMaskDrawable(rippleColor)
            )
        }
    }

    fun createDrawable(
        context: Context,
        colorScheme: MicroColorScheme,
        selectionType: MicroTalsanoSelectionType
    ): Drawable? {
        // If getDrawable gives null, the safe call skips tinting and null is returned to the
        // caller.
        val drawable = ContextCompat.getDrawable(context, selectionType.drawableRes)
        // SRC_ATOP keeps the icon's shape and alpha but replaces its colors with the answer color.
        drawable?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
            colorScheme.answer,
            BlendModeCompat.SRC_ATOP
        )
        return drawable
    }

    private fun createMaskDrawable(maskColor: Int): Drawable {
        return GradientDrawable().apply {
            // The oval shape limits the ripple to an oval within the view's bounds.
            shape = GradientDrawable.OVAL
            colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(maskColor, BlendModeCompat.SRC_ATOP)
        }
    }
}

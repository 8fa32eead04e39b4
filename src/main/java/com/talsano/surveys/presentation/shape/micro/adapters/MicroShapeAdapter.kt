/*
 * Holds the state and helpers shared by the row and column shape-rating adapters: the chosen
 * answer, the click listener, the tinted shape drawables and the label text with end-point
 * descriptions. Subclasses create and bind their own view holders. While binding, they read
 * selectedAnswer, getShapeDrawable and getLabelTextWithDescription. Setting selectedAnswer redraws
 * every item, so a click that stores an answer repaints the whole scale. The selected and
 * unselected drawables are each loaded once on first use and then handed to every item.
 */
package com.talsano.surveys.presentation.shape.micro.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView
import com.talsano.surveys.R
import com.talsano.surveys.entities.colors.MicroColorControlOpacity
import com.talsano.surveys.entities.survey.questions.question.QuestionPointAnswer
import com.talsano.surveys.entities.survey.questions.question.rating.shape.SurveyPointShapeSettings
import com.talsano.surveys.entities.survey.theme.MicroColorScheme
import com.talsano.surveys.presentation.theming.ColorHelper

/**
 * Adapter for Shape question used in Micro survey design.
 */
internal abstract class MicroShapeAdapter(
    protected val items: List<QuestionPointAnswer>,
    protected val colorScheme: MicroColorScheme,
    protected val shape: String?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var listener: Listener? = null

    /**
     * A null value means no answer is chosen yet. In the subclasses this leaves every shape
     * unfilled.
     */
    var selectedAnswer: QuestionPointAnswer? = null
        set(value) {
            field = value
            // Every item is rebound, not just the old and new choices, because each shape's filled
            // state depends on its position relative to the selection.
            notifyItemRangeChanged(0, itemCount)
        }

    /**
     * These are filled only after a load that returns a drawable. If the shape name is unknown,
     * the load gives null, so the cache stays empty and the load runs again on the next call.
     */
    private var selectedDrawableCached: Drawable? = null
    private var unselectedDrawableCached: Drawable? = null

    override fun getItemCount(): Int = items.size

    protected fun getShapeDrawable(context: Context, isSelected: Boolean): Drawable? =
        if (isSelected) getSelectedShapeDrawable(context) else getUnselectedShapeDrawable(context)

    private fun getSelectedShapeDrawable(context: Context): Drawable? {
        val drawableCached = selectedDrawableCached
        return if (drawableCached == null) {
            selectedDrawableCached = loadShapeDrawable(context, true)
            selectedDrawableCached
        } else {
            drawableCached
        }
    }

    private fun getUnselectedShapeDrawable(context: Context): Drawable? {
        val drawableCached = unselectedDrawableCached
        return if (drawableCached == null) {
            unselectedDrawableCached = loadShapeDrawable(context, false)
            unselectedDrawableCached
        } else {
            drawableCached
        }
    }

    /**
     * Picks the icon by shape name, or null for any other name. It then tints the icon with the
     * scheme's answer color at the opacity for the selected or unselected state.
     */
    private fun loadShapeDrawable(context: Context, selected: Boolean): Drawable? {
        return when (shape) {
            "thumbs" -> ContextCompat.getDrawable(context, R.drawable.ic_micro_thumb)
            "stars" -> ContextCompat.getDrawable(context, R.drawable.ic_micro_star)
            "hearts" -> ContextCompat.getDrawable(context, R.drawable.ic_micro_heart)
            else -> null
        }?.let { drawable ->
            val opacity = if (selected) {
                MicroColorControlOpacity.ShapeSelected.opacityValue
            } else {
                MicroColorControlOpacity.ShapeNotSelected.opacityValue
            }

            val color = ColorHelper.getArgbValue(colorScheme.answer, opacity)

            val colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_IN)

            // mutate gives this drawable its own state, so the color filter does not change other
            // drawables loaded from the same resource.
            val coloredDrawable = drawable.mutate()
            coloredDrawable.setColorFilter(colorFilter)
            coloredDrawable
        }
    }

    /**
     * Adds leftText to the first item's label and rightText to the last item's label, skipping
     * null or blank texts. For example, possibleAnswer "1" with leftText "Poor" gives "1 - Poor".
     * With a single item the first branch matches first, so only leftText is added.
     */
    protected fun getLabelTextWithDescription(item: QuestionPointAnswer, settings: SurveyPointShapeSettings): String {
        var labelText = item.possibleAnswer

        val itemId = item.id
        when (itemId) {
            items.firstOrNull()?.id -> {
                settings.leftText?.takeIf { it.isNotBlank() }?.let {
                    labelText += " - $it"
                }
            }
            items.lastOrNull()?.id -> {
                settings.rightText?.takeIf { it.isNotBlank() }?.let {
                    labelText += " - $it"
                }
            }
        }

        return labelText
    }

    /**
     * Listen for clicks on answer item.
     */
    internal interface Listener {

        fun onShapeItemClick(answer: QuestionPointAnswer)
    }
}

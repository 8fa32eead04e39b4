/*
 * Shows the shape scale as a row. Each item's visible label is just its possible answer, and the
 * end-point texts go only into the label's content description. Items are bound from the base
 * class's shared state. A click stores the answer in selectedAnswer, which rebinds every item, and
 * only then notifies the listener.
 */
package com.talsano.surveys.presentation.shape.micro.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talsano.surveys.R
import com.talsano.surveys.entities.survey.questions.question.QuestionPointAnswer
import com.talsano.surveys.entities.survey.questions.question.rating.shape.SurveyPointShapeSettings
import com.talsano.surveys.entities.survey.theme.MicroColorScheme
import com.talsano.surveys.presentation.theming.MicroDrawableFactory

/**
 * Adapter for Shape question used in Micro survey design.
 * It displays items in a row.
 */
internal class MicroShapeHorizontalAdapter(
    items: List<QuestionPointAnswer>,
    colorScheme: MicroColorScheme,
    shape: String?,
    private val pointSettings: SurveyPointShapeSettings
) : MicroShapeAdapter(items, colorScheme, shape) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.item_micro_shape_horizontal, parent, false)
        return HorizontalVH(
            itemView,
            colorScheme
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder as HorizontalVH).onBind(item, listener)
    }

    inner class HorizontalVH(itemView: View, colorScheme: MicroColorScheme) : RecyclerView.ViewHolder(itemView) {

        private val shapeImageview: ImageView = itemView.findViewById(R.id.item_micro_shape_horizontal_image)
        private val labelTextView: TextView = itemView.findViewById(R.id.item_micro_shape_horizontal_label)

        init {
            // Set once per holder instead of on each bind, since it does not depend on the item.
            itemView.background = MicroDrawableFactory.createFocusBorderBackground(itemView.context)

            labelTextView.setTextColor(colorScheme.answer)
        }

        fun onBind(item: QuestionPointAnswer, listener: Listener?) {
            val isSelected = selectedAnswer?.id == item.id
            itemView.isSelected = isSelected

            // Fills every shape up to and including the chosen one. For example, with five items
            // and the third chosen, indexes 0 to 2 get the selected drawable and 3 and 4 get the
            // unselected one. When nothing is chosen, indexOf(null) gives -1, so no shape is
            // filled.
            val shouldDisplaySelectedDrawable = items.indexOf(item) <= items.indexOf(selectedAnswer)
            shapeImageview.background = getShapeDrawable(itemView.context, shouldDisplaySelectedDrawable)

            labelTextView.text = item.possibleAnswer

            // Screen readers hear the end-point text while the visible label stays short.
            labelTextView.contentDescription = getLabelTextWithDescription(item, pointSettings)

            itemView.setOnClickListener {
                // Assigning this rebinds all items before the listener hears of the click.
                selectedAnswer = item
                listener?.onShapeItemClick(item)
            }
        }
    }
}

/*
 * Shows the shape scale as a column of answer items, taking the shape name from the point settings
 * rather than from a separate argument. Binding follows the row layout's fill rule. Here, though,
 * the end-point texts are part of the visible label. A click stores the answer in selectedAnswer,
 * which rebinds every item, and then notifies the listener.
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
 * It displays items in a column.
 */
internal class MicroShapeVerticalAdapter(
    items: List<QuestionPointAnswer>,
    colorScheme: MicroColorScheme,
    private val pointSettings: SurveyPointShapeSettings
) : MicroShapeAdapter(items, colorScheme, pointSettings.shape) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.item_micro_shape_vertical, parent, false)
        return VerticalVH(
            itemView,
            colorScheme
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder as VerticalVH).onBind(item, listener)
    }

    inner class VerticalVH(itemView: View, colorScheme: MicroColorScheme) : RecyclerView.ViewHolder(itemView) {

        private val shapeImageview: ImageView = itemView.findViewById(R.id.item_micro_shape_vertical_image)
        private val labelTextView: TextView = itemView.findViewById(R.id.item_micro_shape_vertical_label)

        init {
            // Built once per holder, since it does not vary with the item.
            itemView.background = MicroDrawableFactory.createAnswerItemBackground(itemView.context, colorScheme, false)

            labelTextView.setTextColor(colorScheme.answer)
        }

        fun onBind(item: QuestionPointAnswer, listener: Listener?) {
            val isSelected = selectedAnswer?.id == item.id
            itemView.isSelected = isSelected

            // Uses the same fill rule as the row layout. Shapes at or before the chosen answer's
            // index get the selected drawable. None do while selectedAnswer is null, because
            // indexOf then returns -1.
            val shouldDisplaySelectedDrawable = items.indexOf(item) <= items.indexOf(selectedAnswer)
            shapeImageview.background = getShapeDrawable(itemView.context, shouldDisplaySelectedDrawable)

            // The first and last items show their end-point text after " - ", for example "5 -
            // Excellent". The middle items show only their possible answer.
            labelTextView.text = getLabelTextWithDescription(item, pointSettings)

            itemView.setOnClickListener {
                // The assignment repaints every item's fill state before the listener is told.
                selectedAnswer = item
                listener?.onShapeItemClick(item)
            }
        }
    }
}

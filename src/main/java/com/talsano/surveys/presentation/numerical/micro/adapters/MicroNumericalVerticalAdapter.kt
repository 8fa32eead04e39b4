/*
 * Vertical version of the same selection flow: it inflates the vertical item layout, colours the
 * label once per holder, and redraws the selection background on each bind. Unlike the horizontal
 * adapter, the visible label itself includes the left or right description on the end items.
 * Clicks update the shared selection first and then notify the listener.
 */
package com.talsano.surveys.presentation.numerical.micro.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talsano.surveys.R
import com.talsano.surveys.entities.survey.questions.question.QuestionPointAnswer
import com.talsano.surveys.entities.survey.questions.question.rating.numerical.SurveyPointNumericalSettings
import com.talsano.surveys.entities.survey.theme.MicroColorScheme
import com.talsano.surveys.presentation.theming.MicroDrawableFactory

internal class MicroNumericalVerticalAdapter(
    items: List<QuestionPointAnswer>,
    colorScheme: MicroColorScheme,
    private val pointSettings: SurveyPointNumericalSettings
) : MicroNumericalBaseAdapter<MicroNumericalVerticalAdapter.VerticalVH>(items, colorScheme) {

    inner class VerticalVH(view: View, colorScheme: MicroColorScheme) :
        RecyclerView.ViewHolder(view) {

        private val labelTextView: TextView =
            view.findViewById(R.id.item_micro_numerical_vertical_label)

        init {
            labelTextView.setTextColor(colorScheme.answer)
        }

        fun onBind(
            item: QuestionPointAnswer,
            onItemClick: MicroNumericalBaseAdapter.Listener?
        ) {
            with(itemView) {
                // Recycled holders need their selected state recomputed here, or they would show a
                // stale highlight.
                isSelected = item == selectedAnswer
                background = MicroDrawableFactory.createAnswerItemBackground(context, colorScheme, isSelected)
            }
            // For example, when rightText is "Excellent", the last item "5" shows as "5 -
            // Excellent", while middle items show only their answer text.
            labelTextView.text = getLabelTextWithDescription(item, pointSettings)

            // The selection is updated before onItemClick is called, so the callback sees the new
            // selectedAnswer.
            itemView.setOnClickListener {
                updateSelectedAnswer(item)
                onItemClick?.onNumericalItemClick(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalVH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_micro_numerical_vertical, parent, false)
        return VerticalVH(view, colorScheme)
    }

    override fun onBindViewHolder(holder: VerticalVH, position: Int) {
        // The current listener is passed in on each bind, so rows bound before a listener is set
        // keep the old value until they are rebound.
        holder.onBind(items[position], listener)
    }
}

/*
 * Shows each answer as a horizontal item whose visible text is only the answer itself. The first
 * and last descriptions go into contentDescription, for accessibility only. onCreateViewHolder
 * inflates the item layout and builds an inner holder. The holder sets the text colour once, and
 * on every bind it redraws the selection background from selectedAnswer. When an item is clicked,
 * the selection is updated through the base adapter and the click is then forwarded to the
 * listener.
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

internal class MicroNumericalHorizontalAdapter(
    items: List<QuestionPointAnswer>,
    colorScheme: MicroColorScheme,
    private val pointSettings: SurveyPointNumericalSettings
) : MicroNumericalBaseAdapter<MicroNumericalHorizontalAdapter.HorizontalVH>(items, colorScheme) {

    inner class HorizontalVH(view: View, colorScheme: MicroColorScheme) :
        RecyclerView.ViewHolder(view) {

        private val labelTextView: TextView =
            view.findViewById(R.id.item_micro_numerical_horizontal_label)

        /**
         * The text colour depends only on the colour scheme and not on the item, so it is set once
         * per holder and not on every bind.
         */
        init {
            labelTextView.setTextColor(colorScheme.answer)
        }

        fun onBind(
            item: QuestionPointAnswer,
            listener: MicroNumericalBaseAdapter.Listener?
        ) {
            with(itemView) {
                // Holders are recycled, so the selected state and background are rebuilt on every
                // bind. Otherwise a reused view would keep the previous item's selected look.
                isSelected = item == selectedAnswer
                background = MicroDrawableFactory.createAnswerItemBackground(context, colorScheme, isSelected)
            }
            labelTextView.text = item.possibleAnswer
            // The visible text stays, for example, "1", while screen readers get "1 - Poor" for
            // the first item.
            labelTextView.contentDescription = getLabelTextWithDescription(item, pointSettings)
            // updateSelectedAnswer runs before the listener, so the listener already sees the new
            // selectedAnswer.
            itemView.setOnClickListener {
                updateSelectedAnswer(item)
                listener?.onNumericalItemClick(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HorizontalVH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_micro_numerical_horizontal, parent, false)
        return HorizontalVH(view, colorScheme)
    }

    override fun onBindViewHolder(holder: HorizontalVH, position: Int) {
        // The listener value is captured at bind time, so a listener assigned later only reaches
        // rows that are bound after the assignment.
        holder.onBind(items[position], listener)
    }
}

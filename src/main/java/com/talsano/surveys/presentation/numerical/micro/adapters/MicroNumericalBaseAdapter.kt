/*
 * Shared base for RecyclerView adapters that list numerical answers and track a single selected
 * one. Subclasses read selectedAnswer while binding each row, and call updateSelectedAnswer when a
 * row is clicked so that both the old row and the new row are redrawn. getLabelTextWithDescription
 * adds the left text to the first item and the right text to the last item.
 */
package com.talsano.surveys.presentation.numerical.micro.adapters

import androidx.recyclerview.widget.RecyclerView
import com.talsano.surveys.entities.survey.questions.question.QuestionPointAnswer
import com.talsano.surveys.entities.survey.questions.question.rating.numerical.SurveyPointNumericalSettings
import com.talsano.surveys.entities.survey.theme.MicroColorScheme

internal abstract class MicroNumericalBaseAdapter<T : RecyclerView.ViewHolder>(
    protected val items: List<QuestionPointAnswer>,
    protected val colorScheme: MicroColorScheme
) : RecyclerView.Adapter<T>() {

    interface Listener {
        fun onNumericalItemClick(answer: QuestionPointAnswer)
    }

    var listener: Listener? = null

    var selectedAnswer: QuestionPointAnswer? = null
        private set

    override fun getItemCount() = items.size

    fun updateSelectedAnswer(answer: QuestionPointAnswer) {
        // The old position is looked up before selectedAnswer is replaced, so the previously
        // selected row can be redrawn as unselected.
        val previousPosition = selectedAnswer?.let { items.indexOf(it) }
        selectedAnswer = answer
        previousPosition?.let { notifyItemChanged(it) }
        notifyItemChanged(items.indexOf(answer))
    }

    protected fun getLabelTextWithDescription(
        item: QuestionPointAnswer,
        settings: SurveyPointNumericalSettings
    ): String = item.possibleAnswer.let { text ->
        with(item.id) {
            // Items are matched by id against the first and last items, and the first branch wins
            // when the list has only one item. For example, with items "1" to "5" and leftText
            // "Poor", item "1" gives "1 - Poor", while a null or blank leftText gives just "1".
            when {
                this == items.firstOrNull()?.id ->
                    settings.leftText?.takeIf { it.isNotBlank() }?.let { "$text - $it" } ?: text
                this == items.lastOrNull()?.id ->
                    settings.rightText?.takeIf { it.isNotBlank() }?.let { "$text - $it" } ?: text
                else -> text
            }
        }
    }
}

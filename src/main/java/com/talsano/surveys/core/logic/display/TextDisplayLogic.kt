/*
 * Checks a display rule against a free-text answer; the type and question checks come first, so
 * groups only ever see a Text answer whose pointId matches the rule's.
 */
package com.talsano.surveys.core.logic.display

import com.talsano.surveys.core.logic.core.AndOrOperator
import com.talsano.surveys.core.logic.display.groups.DisplayLogicTextGroup
import com.talsano.surveys.core.logic.display.models.QuestionAnswered

data class TextDisplayLogic(
    override val pointId: Long,
    override val groups: List<DisplayLogicTextGroup>,
    override val groupOperator: AndOrOperator
) : DisplayLogic() {

    override fun isSatisfied(providedAnswer: QuestionAnswered): Boolean {
        if (providedAnswer !is QuestionAnswered.Text) {
            return false
        }
        if (providedAnswer.pointId != pointId) {
            return false
        }

        // For example, three groups with results true, false, true give false under AND and true
        // under OR.
        return when (groupOperator) {
            AndOrOperator.AND -> if (groups.isEmpty()) true else groups.all { it.isSatisfiedBy(providedAnswer) }
            AndOrOperator.OR -> if (groups.isEmpty()) false else groups.any { it.isSatisfiedBy(providedAnswer) }
        }
    }
}

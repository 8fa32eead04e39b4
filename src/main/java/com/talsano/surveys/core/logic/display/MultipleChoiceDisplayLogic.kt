/*
 * Tests a display rule for one multiple-choice question: answers of another kind or for another
 * question fail at once, and otherwise the groups' checks are joined by the rule's AND/OR
 * operator.
 */
package com.talsano.surveys.core.logic.display

import com.talsano.surveys.core.logic.core.AndOrOperator
import com.talsano.surveys.core.logic.display.groups.DisplayLogicMultipleChoiceGroup
import com.talsano.surveys.core.logic.display.models.QuestionAnswered

data class MultipleChoiceDisplayLogic(
    override val pointId: Long,
    override val groups: List<DisplayLogicMultipleChoiceGroup>,
    override val groupOperator: AndOrOperator
) : DisplayLogic() {

    override fun isSatisfied(providedAnswer: QuestionAnswered): Boolean {
        if (providedAnswer !is QuestionAnswered.Multiple) {
            return false
        }
        if (providedAnswer.pointId != pointId) {
            return false
        }

        // If only one of two groups matches, AND yields false and OR yields true; an empty group
        // list yields true under AND and false under OR.
        return when (groupOperator) {
            AndOrOperator.AND -> if (groups.isEmpty()) true else groups.all { it.isSatisfiedBy(providedAnswer) }
            AndOrOperator.OR -> if (groups.isEmpty()) false else groups.any { it.isSatisfiedBy(providedAnswer) }
        }
    }
}

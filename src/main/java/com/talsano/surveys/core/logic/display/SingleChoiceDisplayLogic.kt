/*
 * Evaluates a display rule against a single-choice answer, so the rule passes only when the answer
 * is a Single for the rule's own question and its groups combine to true.
 */
package com.talsano.surveys.core.logic.display

import com.talsano.surveys.core.logic.core.AndOrOperator
import com.talsano.surveys.core.logic.display.groups.DisplayLogicSingleChoiceGroup
import com.talsano.surveys.core.logic.display.models.QuestionAnswered

data class SingleChoiceDisplayLogic(
    override val pointId: Long,
    override val groups: List<DisplayLogicSingleChoiceGroup>,
    override val groupOperator: AndOrOperator
) : DisplayLogic() {

    override fun isSatisfied(providedAnswer: QuestionAnswered): Boolean {
        if (providedAnswer !is QuestionAnswered.Single) {
            return false
        }
        if (providedAnswer.pointId != pointId) {
            return false
        }

        // Under OR the first matching group ends the check; under AND the first failing group
        // does.
        return when (groupOperator) {
            AndOrOperator.AND -> if (groups.isEmpty()) true else groups.all { it.isSatisfiedBy(providedAnswer) }
            AndOrOperator.OR -> if (groups.isEmpty()) false else groups.any { it.isSatisfiedBy(providedAnswer) }
        }
    }
}

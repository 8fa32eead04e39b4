/*
 * Applies the same display-rule check to range answers, and each group judges the Range answer it
 * is handed.
 */
package com.talsano.surveys.core.logic.display

import com.talsano.surveys.core.logic.core.AndOrOperator
import com.talsano.surveys.core.logic.display.groups.DisplayLogicRangeGroup
import com.talsano.surveys.core.logic.display.models.QuestionAnswered

data class RangeDisplayLogic(
    override val pointId: Long,
    override val groups: List<DisplayLogicRangeGroup>,
    override val groupOperator: AndOrOperator
) : DisplayLogic() {

    override fun isSatisfied(providedAnswer: QuestionAnswered): Boolean {
        if (providedAnswer !is QuestionAnswered.Range) {
            return false
        }
        // A Range answer for a different question never satisfies this rule, whatever its groups
        // hold.
        if (providedAnswer.pointId != pointId) {
            return false
        }

        // An empty group list counts as met under AND and unmet under OR.
        return when (groupOperator) {
            AndOrOperator.AND -> if (groups.isEmpty()) true else groups.all { it.isSatisfiedBy(providedAnswer) }
            AndOrOperator.OR -> if (groups.isEmpty()) false else groups.any { it.isSatisfiedBy(providedAnswer) }
        }
    }
}

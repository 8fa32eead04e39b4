/*
 * Decides whether a date answer for one point satisfies a set of date condition groups, combining
 * the group results with AND or OR.
 */
package com.talsano.surveys.core.logic.display

import com.talsano.surveys.core.logic.core.AndOrOperator
import com.talsano.surveys.core.logic.display.groups.DisplayLogicDateGroup
import com.talsano.surveys.core.logic.display.models.QuestionAnswered

data class DateDisplayLogic(
    override val pointId: Long,
    override val groups: List<DisplayLogicDateGroup>,
    override val groupOperator: AndOrOperator
) : DisplayLogic() {
    override fun isSatisfied(providedAnswer: QuestionAnswered): Boolean {
        // An answer of another type or for another point never satisfies this logic.
        if (providedAnswer !is QuestionAnswered.Date || providedAnswer.pointId != pointId) {
            return false
        }

        return when (groupOperator) {
            AndOrOperator.AND -> {
                // An empty group list passes under AND and fails under OR.
                if (groups.isEmpty()) true
                else groups.all { it.isSatisfiedBy(providedAnswer) }
            }

            AndOrOperator.OR -> {
                if (groups.isEmpty()) false
                else groups.any { it.isSatisfiedBy(providedAnswer) }
            }
        }
    }
}

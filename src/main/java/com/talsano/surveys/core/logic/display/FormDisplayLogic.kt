/*
 * Checks a form answer for one point against form condition groups, joining their results with AND
 * or OR.
 */
package com.talsano.surveys.core.logic.display

import com.talsano.surveys.core.logic.core.AndOrOperator
import com.talsano.surveys.core.logic.display.groups.DisplayLogicFormGroup
import com.talsano.surveys.core.logic.display.models.QuestionAnswered

data class FormDisplayLogic(
    override val pointId: Long,
    override val groups: List<DisplayLogicFormGroup>,
    override val groupOperator: AndOrOperator
) : DisplayLogic() {
    override fun isSatisfied(providedAnswer: QuestionAnswered): Boolean {
        // A non-form answer, or one from a different point, is rejected before any group runs.
        if (providedAnswer !is QuestionAnswered.Form || providedAnswer.pointId != pointId) {
            return false
        }

        return when (groupOperator) {
            AndOrOperator.AND -> {
                // With no groups, AND returns true and OR returns false, the same results all and
                // any give on an empty list.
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

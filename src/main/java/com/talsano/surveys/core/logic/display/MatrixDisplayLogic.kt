/*
 * Checks a matrix answer for one point against matrix condition groups, combining the group
 * results with AND or OR.
 */
package com.talsano.surveys.core.logic.display

import com.talsano.surveys.core.logic.core.AndOrOperator
import com.talsano.surveys.core.logic.display.groups.DisplayLogicMatrixGroup
import com.talsano.surveys.core.logic.display.models.QuestionAnswered

data class MatrixDisplayLogic(
    override val pointId: Long,
    override val groups: List<DisplayLogicMatrixGroup>,
    override val groupOperator: AndOrOperator
) : DisplayLogic() {
    override fun isSatisfied(providedAnswer: QuestionAnswered): Boolean {
        // Both the answer type and the point id must match, or the logic is unsatisfied.
        if (providedAnswer !is QuestionAnswered.Matrix || providedAnswer.pointId != pointId) {
            return false
        }

        return when (groupOperator) {
            AndOrOperator.AND -> {
                // Under AND zero groups means satisfied and under OR it means unsatisfied;
                // otherwise all groups, or any one, must pass.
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

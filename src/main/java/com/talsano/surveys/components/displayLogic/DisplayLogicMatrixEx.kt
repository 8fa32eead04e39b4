/*
 * Converts matrix-question display logic to the core model. In each group the condition and the
 * answer-id operator are mapped, while value and answerId are copied unchanged. The groups keep
 * their original order.
 */
package com.talsano.surveys.components.displayLogic

import com.talsano.surveys.core.logic.display.groups.DisplayLogicMatrixGroup
import com.talsano.surveys.core.logic.display.groups.DisplayLogicMatrixGroupCondition
import com.talsano.surveys.entities.survey.surveyLogic.display.MatrixDisplayLogic
import com.talsano.surveys.entities.survey.surveyLogic.display.MatrixDisplayLogicGroup
import com.talsano.surveys.entities.survey.surveyLogic.matrix.SurveyLogicMatrixCondition

/**
 * All four conditions map by name. No check is made here that value suits the condition, for
 * example a pair of bounds for IS_BETWEEN.
 */
fun SurveyLogicMatrixCondition.toCoreCondition() = when (this) {
    SurveyLogicMatrixCondition.IS -> DisplayLogicMatrixGroupCondition.IS
    SurveyLogicMatrixCondition.IS_NOT -> DisplayLogicMatrixGroupCondition.IS_NOT
    SurveyLogicMatrixCondition.IS_BETWEEN -> DisplayLogicMatrixGroupCondition.IS_BETWEEN
    SurveyLogicMatrixCondition.HAS_ANY_VALUE -> DisplayLogicMatrixGroupCondition.HAS_ANY_VALUE
}

/**
 * value and answerId are passed through as-is, with no parsing or validation.
 */
private fun MatrixDisplayLogicGroup.toCoreGroup() = DisplayLogicMatrixGroup(
    condition = condition.toCoreCondition(),
    answerIdOperator = answerIdOperator.toCoreOperator(),
    value = value,
    answerId = answerId
)

fun MatrixDisplayLogic.toCoreLogic() = com.talsano.surveys.core.logic.display.MatrixDisplayLogic(
    pointId = pointId,
    groups = groups.map { it.toCoreGroup() },
    groupOperator = groupOperator.toCoreOperator()
)

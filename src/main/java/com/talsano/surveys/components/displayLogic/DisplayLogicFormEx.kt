/*
 * Converts form-question display logic from the entity model to the core model. Each group's
 * condition and field-id operator are mapped, and its field id is copied unchanged. Groups keep
 * their order.
 */
package com.talsano.surveys.components.displayLogic

import com.talsano.surveys.core.logic.display.groups.DisplayLogicFormCondition
import com.talsano.surveys.core.logic.display.groups.DisplayLogicFormGroup
import com.talsano.surveys.entities.survey.surveyLogic.display.FormDisplayLogic
import com.talsano.surveys.entities.survey.surveyLogic.display.FormDisplayLogicGroup
import com.talsano.surveys.entities.survey.surveyLogic.form.SurveyLogicFormCondition

/**
 * This mapping has no else branch, so a new entity form condition must be added here before the
 * code compiles.
 */
fun SurveyLogicFormCondition.toCoreCondition() = when (this) {
    SurveyLogicFormCondition.IS_FILLED_IN -> DisplayLogicFormCondition.IS_FILLED_IN
    SurveyLogicFormCondition.IS_NOT_FILLED_IN -> DisplayLogicFormCondition.IS_NOT_FILLED_IN
    SurveyLogicFormCondition.HAS_ANY_VALUE -> DisplayLogicFormCondition.HAS_ANY_VALUE
}

/**
 * A group carries a second operator, fieldIdOperator, which goes through the same toCoreOperator
 * as the logic-level groupOperator.
 */
private fun FormDisplayLogicGroup.toCoreGroup() = DisplayLogicFormGroup(
    condition = condition.toCoreCondition(),
    fieldIdOperator = fieldIdOperator.toCoreOperator(),
    fieldId = fieldId
)

fun FormDisplayLogic.toCoreLogic() = com.talsano.surveys.core.logic.display.FormDisplayLogic(
    pointId = pointId,
    groups = groups.map { it.toCoreGroup() },
    groupOperator = groupOperator.toCoreOperator()
)

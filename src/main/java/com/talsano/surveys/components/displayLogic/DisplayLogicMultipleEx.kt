/*
 * Converts multiple-choice display logic from the entity model to the core model. Each group's
 * condition is mapped one-to-one and its value is copied without change. The group list keeps its
 * order. The logic-level operator goes through the shared toCoreOperator.
 */
package com.talsano.surveys.components.displayLogic

import com.talsano.surveys.core.logic.display.groups.DisplayLogicMultipleChoiceGroup
import com.talsano.surveys.core.logic.display.groups.DisplayLogicMultipleChoiceGroupCondition
import com.talsano.surveys.entities.survey.surveyLogic.display.MultipleChoiceDisplayLogic
import com.talsano.surveys.entities.survey.surveyLogic.display.MultipleChoiceDisplayLogicGroup
import com.talsano.surveys.entities.survey.surveyLogic.multiple.SurveyLogicMultipleCondition

/**
 * The mapping is exhaustive with no else branch, so adding an entity condition fails compilation
 * until it is mapped here. Each of the five conditions maps to the core constant of the same name.
 */
fun SurveyLogicMultipleCondition.toCoreCondition() = when (this) {
    SurveyLogicMultipleCondition.IS_EXACTLY -> DisplayLogicMultipleChoiceGroupCondition.IS_EXACTLY
    SurveyLogicMultipleCondition.INCLUDES_ALL -> DisplayLogicMultipleChoiceGroupCondition.INCLUDES_ALL
    SurveyLogicMultipleCondition.INCLUDES_ANY -> DisplayLogicMultipleChoiceGroupCondition.INCLUDES_ANY
    SurveyLogicMultipleCondition.DOES_NOT_INCLUDE_ANY -> DisplayLogicMultipleChoiceGroupCondition.DOES_NOT_INCLUDE_ANY
    SurveyLogicMultipleCondition.HAS_ANY_VALUE -> DisplayLogicMultipleChoiceGroupCondition.HAS_ANY_VALUE
}

/**
 * value is handed over untouched. Whatever the condition needs from it is left to the core model.
 */
private fun MultipleChoiceDisplayLogicGroup.toCoreGroup() = DisplayLogicMultipleChoiceGroup(
    condition = condition.toCoreCondition(),
    value = value
)

/**
 * pointId is copied, groups are mapped in order, and groupOperator goes through toCoreOperator.
 */
fun MultipleChoiceDisplayLogic.toCoreLogic() =
    com.talsano.surveys.core.logic.display.MultipleChoiceDisplayLogic(
        pointId = pointId,
        groups = groups.map { it.toCoreGroup() },
        groupOperator = groupOperator.toCoreOperator()
    )

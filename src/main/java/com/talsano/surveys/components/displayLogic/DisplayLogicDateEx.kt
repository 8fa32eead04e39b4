/*
 * Converts date-question display logic from the survey entity model into the core logic model.
 * Each group's condition is mapped one-to-one and its value is copied across. The group list keeps
 * its order, and the AND/OR operator is carried over.
 */
package com.talsano.surveys.components.displayLogic

import com.talsano.surveys.core.logic.display.groups.DisplayLogicDateGroup
import com.talsano.surveys.core.logic.display.groups.DisplayLogicDateGroupCondition
import com.talsano.surveys.entities.survey.surveyLogic.date.SurveyLogicDateCondition
import com.talsano.surveys.entities.survey.surveyLogic.display.DateDisplayLogic
import com.talsano.surveys.entities.survey.surveyLogic.display.DateDisplayLogicGroup

/**
 * This when has no else branch. Adding a case to the entity condition type stops compilation until
 * the case is mapped here.
 */
fun SurveyLogicDateCondition.toCoreCondition() = when (this) {
    SurveyLogicDateCondition.HAS_ANY_VALUE -> DisplayLogicDateGroupCondition.HAS_ANY_VALUE
    SurveyLogicDateCondition.QUESTION_IS_ANSWERED -> DisplayLogicDateGroupCondition.QUESTION_IS_ANSWERED
    SurveyLogicDateCondition.QUESTION_IS_NOT_ANSWERED -> DisplayLogicDateGroupCondition.QUESTION_IS_NOT_ANSWERED}

private fun DateDisplayLogicGroup.toCoreGroup() = DisplayLogicDateGroup(
    condition = condition.toCoreCondition(),
    value = value
)

/**
 * The core class is fully qualified because the entity DateDisplayLogic is imported under the same
 * simple name. groupOperator goes through the toCoreOperator defined in DisplayLogicEx.kt.
 */
fun DateDisplayLogic.toCoreLogic() = com.talsano.surveys.core.logic.display.DateDisplayLogic(
    pointId = pointId,
    groups = groups.map { it.toCoreGroup() },
    groupOperator = groupOperator.toCoreOperator()
)

/*
 * Translates text display logic from the survey entity model into the core logic model.
 * toCoreLogic keeps the point id, maps every group through toCoreGroup and converts the group
 * operator. Each group keeps its value unchanged and gets a translated condition and value
 * operator.
 */
package com.talsano.surveys.components.displayLogic

import com.talsano.surveys.core.logic.display.groups.DisplayLogicTextGroup
import com.talsano.surveys.core.logic.display.groups.DisplayLogicTextGroupCondition
import com.talsano.surveys.entities.survey.surveyLogic.display.TextDisplayLogic
import com.talsano.surveys.entities.survey.surveyLogic.display.TextDisplayLogicGroup
import com.talsano.surveys.entities.survey.surveyLogic.text.SurveyLogicTextCondition
import com.talsano.surveys.core.logic.display.TextDisplayLogic as CoreTextDisplayLogic

/**
 * Maps the enum one to one; since the when has no else branch, adding an entity condition breaks
 * compilation until it is mapped here.
 */
fun SurveyLogicTextCondition.toCoreCondition(): DisplayLogicTextGroupCondition {
    return when (this) {
        SurveyLogicTextCondition.ANSWER_CONTAINS -> DisplayLogicTextGroupCondition.ANSWER_CONTAINS
        SurveyLogicTextCondition.ANSWER_DOES_NOT_CONTAIN -> DisplayLogicTextGroupCondition.ANSWER_DOES_NOT_CONTAIN
        SurveyLogicTextCondition.QUESTION_IS_ANSWERED -> DisplayLogicTextGroupCondition.QUESTION_IS_ANSWERED
        SurveyLogicTextCondition.QUESTION_IS_NOT_ANSWERED -> DisplayLogicTextGroupCondition.QUESTION_IS_NOT_ANSWERED
        SurveyLogicTextCondition.HAS_ANY_VALUE -> DisplayLogicTextGroupCondition.HAS_ANY_VALUE
    }
}

private fun TextDisplayLogicGroup.toCoreGroup():
        DisplayLogicTextGroup {
    return DisplayLogicTextGroup(
        condition = condition.toCoreCondition(),
        value = value,
        valueOperator = valueOperator.toCoreOperator()
    )
}

/**
 * The core groups keep the entity list order, because map preserves it.
 */
internal fun TextDisplayLogic.toCoreLogic(): CoreTextDisplayLogic {
    return CoreTextDisplayLogic(
        pointId = pointId,
        groups = groups.map { it.toCoreGroup() },
        groupOperator = groupOperator.toCoreOperator()
    )
}

/*
 * Translates single-choice display logic from the survey entity model into the core logic model.
 * toCoreLogic copies the point id and turns each group into a core group through toCoreGroup,
 * which maps the condition enum and keeps the value. It also converts the group operator with
 * toCoreOperator.
 */
package com.talsano.surveys.components.displayLogic

import com.talsano.surveys.core.logic.display.groups.DisplayLogicSingleChoiceGroup
import com.talsano.surveys.core.logic.display.groups.DisplayLogicSingleChoiceGroupCondition
import com.talsano.surveys.entities.survey.surveyLogic.display.SingleChoiceDisplayLogic
import com.talsano.surveys.entities.survey.surveyLogic.display.SingleChoiceDisplayLogicGroup
import com.talsano.surveys.entities.survey.surveyLogic.single.SurveyLogicSingleCondition
import com.talsano.surveys.core.logic.display.SingleChoiceDisplayLogic as CoreSingleChoiceDisplayLogic

/**
 * This is an exhaustive when with no else branch, so a new entity condition will not compile until
 * it gets a core counterpart here.
 */
fun SurveyLogicSingleCondition.toCoreCondition(): DisplayLogicSingleChoiceGroupCondition {
    return when (this) {
        SurveyLogicSingleCondition.IS -> DisplayLogicSingleChoiceGroupCondition.IS
        SurveyLogicSingleCondition.IS_NOT -> DisplayLogicSingleChoiceGroupCondition.IS_NOT
        SurveyLogicSingleCondition.HAS_ANY_VALUE -> DisplayLogicSingleChoiceGroupCondition.HAS_ANY_VALUE
    }
}

private fun SingleChoiceDisplayLogicGroup.toCoreGroup():
        DisplayLogicSingleChoiceGroup {
    return DisplayLogicSingleChoiceGroup(
        condition = condition.toCoreCondition(),
        value = value
    )
}

internal fun SingleChoiceDisplayLogic.toCoreLogic(): CoreSingleChoiceDisplayLogic {
    return CoreSingleChoiceDisplayLogic(
        pointId = pointId,
        groups = groups.map { it.toCoreGroup() },
        groupOperator = groupOperator.toCoreOperator()
    )
}

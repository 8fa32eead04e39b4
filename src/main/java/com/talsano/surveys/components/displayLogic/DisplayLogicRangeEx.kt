/*
 * Converts range-question display logic from the entity model to the core model. The group
 * condition is mapped, each value is copied as-is, the group order is kept, and the AND/OR
 * operator is mapped.
 */
package com.talsano.surveys.components.displayLogic

import com.talsano.surveys.core.logic.display.groups.DisplayLogicRangeGroup
import com.talsano.surveys.core.logic.display.groups.DisplayLogicRangeGroupCondition
import com.talsano.surveys.entities.survey.surveyLogic.display.RangeDisplayLogic
import com.talsano.surveys.entities.survey.surveyLogic.display.RangeDisplayLogicGroup
import com.talsano.surveys.entities.survey.surveyLogic.range.SurveyLogicRangeCondition

/**
 * This mapping has no else branch, so a new entity range condition must be mapped here before the
 * code compiles.
 */
fun SurveyLogicRangeCondition.toCoreCondition() = when (this) {
    SurveyLogicRangeCondition.IS -> DisplayLogicRangeGroupCondition.IS
    SurveyLogicRangeCondition.IS_NOT -> DisplayLogicRangeGroupCondition.IS_NOT
    SurveyLogicRangeCondition.IS_BETWEEN -> DisplayLogicRangeGroupCondition.IS_BETWEEN
    SurveyLogicRangeCondition.HAS_ANY_VALUE -> DisplayLogicRangeGroupCondition.HAS_ANY_VALUE
}

private fun RangeDisplayLogicGroup.toCoreGroup() = DisplayLogicRangeGroup(
    condition = condition.toCoreCondition(),
    value = value
)

/**
 * The core class is fully qualified because the entity class of the same simple name is imported.
 */
fun RangeDisplayLogic.toCoreLogic() = com.talsano.surveys.core.logic.display.RangeDisplayLogic(
    pointId = pointId,
    groups = groups.map { it.toCoreGroup() },
    groupOperator = groupOperator.toCoreOperator()
)

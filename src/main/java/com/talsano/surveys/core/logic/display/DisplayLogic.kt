/*
 * Sealed base for display rules of each answer type. Each rule names the point it checks, holds
 * condition groups joined by an AND/OR operator and tests an answer against them.
 */
package com.talsano.surveys.core.logic.display

import com.talsano.surveys.core.logic.core.AndOrOperator
import com.talsano.surveys.core.logic.display.groups.DisplayLogicGroup
import com.talsano.surveys.core.logic.display.models.QuestionAnswered

sealed class DisplayLogic {
    abstract val pointId: Long
    abstract val groups: List<DisplayLogicGroup<out QuestionAnswered>>
    abstract val groupOperator: AndOrOperator
    abstract fun isSatisfied(providedAnswer: QuestionAnswered): Boolean
}

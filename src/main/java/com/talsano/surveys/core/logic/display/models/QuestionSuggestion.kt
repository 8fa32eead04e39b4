/*
 * Bundles a question's id with its display rules and the operator that combines them.
 */
package com.talsano.surveys.core.logic.display.models

import com.talsano.surveys.core.logic.core.AndOrOperator
import com.talsano.surveys.core.logic.display.DisplayLogic

internal data class QuestionSuggestion(
    val questionId: Long, val displayLogicOperator: AndOrOperator,
    val displayLogic: List<DisplayLogic>
)

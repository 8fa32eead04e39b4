/*
 * Checks a question's display rules against given answers, joined by AND or OR.
 */
@file:JvmName("QuestionSuggestionKt")

package com.talsano.surveys.core.logic.display.models

import com.talsano.surveys.core.logic.core.AndOrOperator

internal fun QuestionSuggestion.isSatisfiedBy(answers: List<QuestionAnswered>): Boolean {
    // An empty rule list passes for any operator or answers.
    if (displayLogic.isEmpty()) return true

    return when (displayLogicOperator) {
        // Each rule needs an answer with its pointId that satisfies it, so rules on points 1 and 2
        // fail if only point 1 was answered.
        AndOrOperator.AND -> {
            displayLogic.all { response ->
                answers.any { it.pointId == response.pointId && response.isSatisfied(it) }
            }
        }
        // One matching rule suffices.
        AndOrOperator.OR -> {
            displayLogic.any { next ->
                answers.any { it.pointId == next.pointId && next.isSatisfied(it) }
            }
        }
    }
}

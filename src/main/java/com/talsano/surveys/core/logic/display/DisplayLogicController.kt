/*
 * Finds the next point id by testing suggested questions against the given answers.
 */
package com.talsano.surveys.core.logic.display

import com.talsano.surveys.core.logic.display.models.QuestionAnswered
import com.talsano.surveys.core.logic.display.models.QuestionSuggestion
import com.talsano.surveys.core.logic.display.models.isSatisfiedBy

object DisplayLogicController {
    internal fun resolveNextPointId(
        answers: List<QuestionAnswered>,
        suggestedQuestions: List<QuestionSuggestion>
    ): Long? {
        // The first match in list order wins; the result is null when the list is empty or nothing
        // matches.
        return suggestedQuestions.firstOrNull { suggestedQuestion ->
            suggestedQuestion.isSatisfiedBy(answers)
        }?.questionId
    }
}

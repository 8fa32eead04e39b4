/*
 * Returns a question's answers in display order, shuffled when the point's single, multiple or
 * matrix settings ask for randomization, optionally keeping the last answer fixed. The shuffle
 * function is a parameter so a caller can pass a deterministic one; by default it shuffles in
 * place with Collections.shuffle.
 */
package com.talsano.surveys.presentation.base.micro

import com.talsano.surveys.entities.survey.questions.question.QuestionPointAnswer
import com.talsano.surveys.entities.survey.questions.question.SurveyQuestionSurveyPoint
import com.talsano.surveys.entities.survey.questions.question.matrix.SurveyPointMatrixSettings
import com.talsano.surveys.entities.survey.questions.question.multiple.SurveyPointMultipleSettings
import com.talsano.surveys.entities.survey.questions.question.single.SurveyPointSingleSettings
import java.util.Collections

object QuestionOptionsShuffler {
    fun shuffleListIfNecessary(
        point: SurveyQuestionSurveyPoint,
        shuffle: (List<*>) -> Unit = { Collections.shuffle(it) }
    ): List<QuestionPointAnswer> {
        // With no settings or no answers, the point's own list is returned unchanged.
        val settings = point.settings ?: return point.answers

        if (point.answers.isEmpty()) return point.answers

        // The flags start as false, and any other settings type leaves them false, so those
        // answers keep their order; a null flag also counts as no.
        var randomizeAnswers: Boolean? = false
        var randomizeExceptLast: Boolean? = false

        if (settings is SurveyPointSingleSettings) {
            randomizeAnswers = settings.randomizeAnswers
            randomizeExceptLast = settings.randomizeExceptLast
        }
        if (settings is SurveyPointMultipleSettings) {
            randomizeAnswers = settings.randomizeAnswers
            randomizeExceptLast = settings.randomizeExceptLast
        }
        if (settings is SurveyPointMatrixSettings) {
            randomizeAnswers = settings.randomizeAnswers
            randomizeExceptLast = settings.randomizeExceptLast
        }

        return if (randomizeAnswers == true) {
            val mutableList = point.answers.toMutableList()
            // The last answer is kept out of the shuffle and appended back at the end
            if (randomizeExceptLast == true) mutableList.removeAt(mutableList.lastIndex)
            shuffle(mutableList)
            // Example: answers A, B, C, D with both flags set removes D, shuffles A, B, C, then
            // appends D, giving for instance B, C, A, D.
            if (randomizeExceptLast == true) mutableList.add(point.answers.last())
            // A shuffled result is a new list; the unshuffled branch returns the point's own list.
            mutableList
        } else {
            point.answers
        }
    }
}

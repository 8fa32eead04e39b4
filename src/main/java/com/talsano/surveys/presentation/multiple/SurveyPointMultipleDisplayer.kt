/*
 * Resolves an answer to a multiple-choice survey point. It first records the answer through the
 * inherited answer factory and store. It then asks the display engine's survey logic for the next
 * point, using the chosen answer ids and this point's logic rules.
 */
package com.talsano.surveys.presentation.multiple

import com.talsano.surveys.entities.survey.questions.question.SurveyQuestionSurveyPoint
import com.talsano.surveys.entities.survey.questions.question.multiple.SurveyPointMultipleSettings
import com.talsano.surveys.infrastructure.network.SurveyAnswer
import com.talsano.surveys.presentation.base.DisplayEngine
import com.talsano.surveys.presentation.base.SurveyAnswerAction
import com.talsano.surveys.presentation.base.SurveyPointDisplayer

class SurveyPointMultipleDisplayer(surveyPoint: SurveyQuestionSurveyPoint, displayEngine: DisplayEngine) :
    SurveyPointDisplayer<SurveyQuestionSurveyPoint>(surveyPoint, displayEngine) {
    override fun resolveAnswerAction(answers: List<SurveyAnswer>): SurveyAnswerAction {
        // An empty list throws IllegalArgumentException before anything is saved or resolved.
        require(answers.isNotEmpty()) { "The answers list must contain at least one item, even if it's an empty answer." }

        // Store the answer before resolving the next point
        saveAnswer(answers)
        // Entries with a null questionAnswerId add no id, so a list holding only such entries
        // passes an empty id list to the survey logic.
        val answerChoicesIds = answers.mapNotNull { answer -> answer.questionAnswerId }

        // The cast throws ClassCastException when the settings are of another type, and missing
        // logic becomes an empty rule list.
        val logic = (surveyPoint.settings as SurveyPointMultipleSettings).logic ?: emptyList()
        val nextPointId = displayEngine.surveyLogic.getMultipleQuestionNextPointId(answerChoicesIds, logic)

        return SurveyAnswerAction(answers, nextPointId, surveyPoint.id)
    }

    private fun saveAnswer(answers: List<SurveyAnswer>) {
        // Ids and values are filtered separately, so the two lists can differ in length and need
        // not line up by index.
        val surveyAnswer = surveyAnswerFactory.createMultipleChoiceAnswer(
            questionId = surveyPoint.id,
            answerChoicesIds = answers.mapNotNull { answer -> answer.questionAnswerId },
            answerValues = answers.mapNotNull { answer -> answer.answer }
        )
        surveyStore.saveAnswer(surveyAnswer)
    }
}

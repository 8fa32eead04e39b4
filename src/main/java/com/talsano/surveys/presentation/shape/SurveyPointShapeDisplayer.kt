/*
 * Handles a submitted answer for a shape rating survey point. It stores the answer as a range
 * answer, then works out the next point from the shape settings' logic rules, and returns both in
 * a SurveyAnswerAction along with the current point's id.
 */
package com.talsano.surveys.presentation.shape

import com.talsano.surveys.entities.survey.questions.question.SurveyQuestionSurveyPoint
import com.talsano.surveys.entities.survey.questions.question.rating.shape.SurveyPointShapeSettings
import com.talsano.surveys.infrastructure.network.SurveyAnswer
import com.talsano.surveys.presentation.base.DisplayEngine
import com.talsano.surveys.presentation.base.SurveyAnswerAction
import com.talsano.surveys.presentation.base.SurveyPointDisplayer

internal class SurveyPointShapeDisplayer(
    surveyPoint: SurveyQuestionSurveyPoint,
    displayEngine: DisplayEngine
) : SurveyPointDisplayer<SurveyQuestionSurveyPoint>(surveyPoint, displayEngine) {

    override fun resolveAnswerAction(answers: List<SurveyAnswer>): SurveyAnswerAction {
        // Any list size other than one throws IllegalArgumentException before anything is saved.
        require(answers.size == 1) { "The answers list must contain exactly one item, even if it's an empty answer." }

        val answer = answers.first()
        saveAnswer(answer)

        return SurveyAnswerAction(answer, resolveNextSurveyPointId(answer.questionAnswerId), surveyPoint.id)
    }

    /**
     * The settings must be SurveyPointShapeSettings or the cast throws ClassCastException. Null
     * logic is passed on as an empty rule list.
     */
    private fun resolveNextSurveyPointId(answerId: Long?): Long? =
        displayEngine.surveyLogic.getRangeQuestionNextPointId(
            answerId,
            (surveyPoint.settings as SurveyPointShapeSettings).logic ?: listOf()
        )

    private fun saveAnswer(answer: SurveyAnswer) {
        // The answer's questionAnswerId is stored as the rule id, and its answer text as the
        // value.
        val item = surveyAnswerFactory.createRangeAnswer(
            surveyPointId = surveyPoint.id,
            ruleId = answer.questionAnswerId,
            value = answer.answer
        )
        surveyStore.saveAnswer(item)
    }
}

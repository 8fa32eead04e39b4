/*
 * Handles a single-choice survey point. It stores the one submitted answer through the base
 * class's answer factory and survey store. It then asks the engine's survey logic for the next
 * point id, using this point's single-choice logic rules. The stored answer, the next point id and
 * this point's id are returned together in a SurveyAnswerAction.
 */
package com.talsano.surveys.presentation.single

import com.talsano.surveys.entities.survey.questions.question.SurveyQuestionSurveyPoint
import com.talsano.surveys.entities.survey.questions.question.single.SurveyPointSingleSettings
import com.talsano.surveys.infrastructure.network.SurveyAnswer
import com.talsano.surveys.presentation.base.DisplayEngine
import com.talsano.surveys.presentation.base.SurveyAnswerAction
import com.talsano.surveys.presentation.base.SurveyPointDisplayer

class SurveyPointSingleDisplayer(surveyPoint: SurveyQuestionSurveyPoint, displayEngine: DisplayEngine) :
    SurveyPointDisplayer<SurveyQuestionSurveyPoint>(surveyPoint, displayEngine) {

    override fun resolveAnswerAction(answers: List<SurveyAnswer>): SurveyAnswerAction {
        // The list must hold exactly one item, otherwise an IllegalArgumentException is thrown. A
        // skipped question still arrives as one empty answer.
        require(answers.size == 1) {
            "The answers list must contain exactly one item, even if it's an empty answer."
        }
        val answer = answers.first()
        saveAnswer(answer)
        return SurveyAnswerAction(answers, resolveNextQuestionId(answer.questionAnswerId), surveyPoint.id)
    }

    private fun resolveNextQuestionId(answerId: Long?): Long? {
        // The settings must be SurveyPointSingleSettings or the cast throws. Missing logic becomes
        // an empty list, so the lookup still runs, including for a null answer id.
        val logic = (surveyPoint.settings as SurveyPointSingleSettings).logic ?: emptyList()
        return displayEngine.surveyLogic.getSingleQuestionNextPointId(answerId, logic)
    }

    private fun saveAnswer(answer: SurveyAnswer) {
        val item =
            surveyAnswerFactory.createSingleChoiceAnswer(surveyPoint.id, answer.questionAnswerId, answer.answer)
        surveyStore.saveAnswer(item)
    }
}

/*
 * Handles a submitted answer for a matrix survey point. The raw answers become a MatrixAnswer,
 * which is stored through the base displayer's factory and store. The settings' logic and the
 * display engine's survey logic then pick the next point. The returned action carries the original
 * answers, the chosen next id and this point's id.
 */
package com.talsano.surveys.presentation.matrix

import com.talsano.surveys.entities.models.MatrixAnswer
import com.talsano.surveys.entities.survey.questions.question.SurveyQuestionSurveyPoint
import com.talsano.surveys.entities.survey.questions.question.matrix.SurveyPointMatrixSettings
import com.talsano.surveys.infrastructure.network.SurveyAnswer
import com.talsano.surveys.presentation.base.DisplayEngine
import com.talsano.surveys.presentation.base.SurveyAnswerAction
import com.talsano.surveys.presentation.base.SurveyPointDisplayer

internal class SurveyPointMatrixDisplayer(
    surveyPoint: SurveyQuestionSurveyPoint,
    displayEngine: DisplayEngine,
) : SurveyPointDisplayer<SurveyQuestionSurveyPoint>(surveyPoint, displayEngine) {

    override fun resolveAnswerAction(answers: List<SurveyAnswer>): SurveyAnswerAction {
        // An empty list throws IllegalArgumentException before anything is parsed or saved.
        require(answers.isNotEmpty()) {
            "The answers list must contain at least one item, even if it's an empty answer."
        }

        val answer = MatrixAnswer.fromRawAnswers(answers)
        // The answer is saved before the next id is resolved, so it stays stored even if the logic
        // lookup or the settings cast below throws.
        saveAnswer(answer)

        val nextQuestionId = resolveNextQuestionId(answer)
        return SurveyAnswerAction(
            answers,
            nextQuestionId,
            surveyPoint.id
        )
    }

    private fun resolveNextQuestionId(matrixAnswer: MatrixAnswer): Long? {
        // The cast throws ClassCastException if this point's settings are not
        // SurveyPointMatrixSettings.
        val logic = (surveyPoint.settings as SurveyPointMatrixSettings).logic
        return displayEngine.surveyLogic.getMatrixQuestionNextPointId(matrixAnswer, logic)
    }

    private fun saveAnswer(answer: MatrixAnswer) {
        val questionAnswerItem = surveyAnswerFactory.createMatrixAnswer(surveyPoint.id, answer)
        surveyStore.saveAnswer(questionAnswerItem)
    }
}

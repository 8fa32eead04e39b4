/*
 * Handles the submitted answer of a form survey point. It keeps only the answers that have both an
 * id and content, saves them as one form answer, and then asks the engine's survey logic for the
 * next point id.
 */
package com.talsano.surveys.presentation.form

import com.talsano.surveys.entities.survey.questions.form.SurveyFormSurveyPoint
import com.talsano.surveys.infrastructure.network.SurveyAnswer
import com.talsano.surveys.presentation.base.DisplayEngine
import com.talsano.surveys.presentation.base.SurveyAnswerAction
import com.talsano.surveys.presentation.base.SurveyPointDisplayer

internal class SurveyPointFormDisplayer(
    surveyPoint: SurveyFormSurveyPoint,
    displayEngine: DisplayEngine
) : SurveyPointDisplayer<SurveyFormSurveyPoint>(surveyPoint, displayEngine) {

    override fun resolveAnswerAction(answers: List<SurveyAnswer>): SurveyAnswerAction {
        // A missing logic list is treated as empty, so the lookup below always receives a list.
        val logic = surveyPoint.settings.logic ?: emptyList()

        // Answers missing either field are dropped; for example, three answers where one has null
        // content yield two id-to-content pairs, and the !! depends on this filter.
        val formAnswers = answers
            .filter { it.answerId != null && it.content != null }
            .map { it.answerId!! to it.content!! }

        saveAnswer(formAnswers)

        val nextSurveyPointId = displayEngine.surveyLogic.getFormQuestionNextPointId(
            formAnswers,
            logic
        )

        // The action carries the original, unfiltered answers, while the save and the logic lookup
        // use only the filtered pairs.
        return SurveyAnswerAction(answers, nextSurveyPointId, surveyPoint.id)
    }

    private fun saveAnswer(answers: List<Pair<Long, String>>) {
        val questionAnswerItem = surveyAnswerFactory.createFormAnswer(
            surveyPoint.id,
            answers
        )
        surveyStore.saveAnswer(questionAnswerItem)
    }
}

/*
 * Keeps survey answers in memory as a read-only list that is replaced on every change. The list
 * holds at most one answer per survey point id.
 */
package com.talsano.surveys.infrastructure.storage.survey

import com.talsano.surveys.infrastructure.storage.interfaces.QuestionAnswerItem
import com.talsano.surveys.infrastructure.storage.interfaces.SurveyAnswersStore

internal class SurveyStore : SurveyAnswersStore {

    private var answers = emptyList<QuestionAnswerItem>()

    /**
     * Filtering out any entry with the same point id before appending means a later save replaces
     * the earlier one and moves it to the end.
     */
    override fun saveAnswer(answer: QuestionAnswerItem) {
        answers = answers
            .filter { it.surveyPointId != answer.surveyPointId }
            .plus(answer)
    }

    override fun findAnswerBy(id: Long): QuestionAnswerItem? {
        return answers.find { it.surveyPointId == id }
    }

    override fun getAnswers(): List<QuestionAnswerItem> {
        return answers
    }

    override fun clearStore() {
        answers = emptyList()
    }
}

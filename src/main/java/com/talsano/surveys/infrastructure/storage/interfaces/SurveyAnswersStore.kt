/*
 * Declares storage of answers that can be saved, looked up by id, listed and cleared.
 */
package com.talsano.surveys.infrastructure.storage.interfaces

interface SurveyAnswersStore {
    fun saveAnswer(answer: QuestionAnswerItem)
    fun findAnswerBy(id: Long): QuestionAnswerItem?
    fun getAnswers(): List<QuestionAnswerItem>
    fun clearStore()
}

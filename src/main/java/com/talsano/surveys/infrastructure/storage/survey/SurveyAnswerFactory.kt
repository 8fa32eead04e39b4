/*
 * Builds a QuestionAnswerItem for each kind of survey point answer. Each builder pairs the point
 * id with a list of plain text values and, except for createCtaAnswer, a typed QuestionAnswered
 * variant that repeats the same id. The class holds no state, so calls are independent of one
 * another and can come in any order.
 */
package com.talsano.surveys.infrastructure.storage.survey

import com.talsano.surveys.core.logic.display.models.FormAnswer
import com.talsano.surveys.core.logic.display.models.MatrixAnswer
import com.talsano.surveys.core.logic.display.models.QuestionAnswered
import com.talsano.surveys.infrastructure.storage.interfaces.QuestionAnswerItem

internal class SurveyAnswerFactory {

    /**
     * Records only the point id, with an empty text list and a null answer.
     */
    fun createCtaAnswer(pointId: Long) =
        QuestionAnswerItem(
            pointId,
            emptyList(),
            null
        )

    /**
     * Each (questionId, answer) pair becomes one FormAnswer. The text list stays empty, so the
     * entered strings are kept only inside the form answers.
     */
    fun createFormAnswer(pointId: Long, answers: List<Pair<Long, String>>) =
        QuestionAnswerItem(
            pointId,
            emptyList(),
            QuestionAnswered.Form(
                pointId,
                answers.map { (questionId, answer) -> FormAnswer(questionId, answer) }
            )
        )

    /**
     * listOfNotNull makes a null textValue an empty list and any other value a one-entry list. A
     * null answerId is passed through unchanged.
     */
    fun createRangeAnswer(pointId: Long, answerId: Long?, textValue: String?) =
        QuestionAnswerItem(
            pointId,
            listOfNotNull(textValue),
            QuestionAnswered.Range(pointId, answerId)
        )

    fun createSingleChoiceAnswer(pointId: Long, answerId: Long?, textValue: String?) =
        QuestionAnswerItem(
            pointId,
            listOfNotNull(textValue),
            QuestionAnswered.Single(pointId, answerId)
        )

    /**
     * Null text values are dropped while answerIds are kept whole. For example, textValues ["a",
     * null] gives ["a"], so the two lists may then differ in length.
     */
    fun createMultipleChoiceAnswer(
        pointId: Long,
        answerIds: List<Long>,
        textValues: List<String?>
    ) =
        QuestionAnswerItem(
            pointId,
            textValues.filterNotNull(),
            QuestionAnswered.Multiple(pointId, answerIds)
        )

    /**
     * The same string fills both the text list and the typed answer.
     */
    fun createTextAnswer(pointId: Long, answer: String) =
        QuestionAnswerItem(
            pointId,
            listOf(answer),
            QuestionAnswered.Text(pointId, answer)
        )

    fun createDateAnswer(pointId: Long, answer: String) =
        QuestionAnswerItem(
            pointId,
            listOf(answer),
            QuestionAnswered.Date(pointId, answer)
        )

    /**
     * Each map entry becomes one MatrixAnswer, in the map's iteration order. The text list stays
     * empty.
     */
    fun createMatrixAnswer(pointId: Long, answer: Map<Long, Long>) =
        QuestionAnswerItem(
            pointId,
            emptyList(),
            QuestionAnswered.Matrix(pointId,
                answer.map { (questionId, answerId) ->
                    MatrixAnswer(questionId, answerId)
                }
            )
        )
}

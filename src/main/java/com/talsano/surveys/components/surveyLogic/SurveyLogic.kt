/*
 * Declares how a survey picks the next point after a question, with one method for each question
 * type.
 */
package com.talsano.surveys.components.surveyLogic

import com.talsano.surveys.entities.survey.surveyLogic.date.SurveyPointDateLogic
import com.talsano.surveys.entities.survey.surveyLogic.form.SurveyPointFormLogic
import com.talsano.surveys.entities.survey.surveyLogic.matrix.SurveyPointMatrixLogic
import com.talsano.surveys.entities.survey.surveyLogic.multiple.SurveyPointMultipleLogic
import com.talsano.surveys.entities.survey.surveyLogic.range.SurveyPointRangeLogic
import com.talsano.surveys.entities.survey.surveyLogic.single.SurveyPointSingleLogic
import com.talsano.surveys.entities.survey.surveyLogic.text.SurveyPointTextLogic

interface SurveyLogic {
    /**
     * Each method takes that type's answer in its own shape, such as a nullable choice id, a list
     * of ids, a map from Long to Long or a list of Long and String pairs. It also takes that
     * type's logic rules and returns a point id or null.
     */
    fun getSingleQuestionNextPointId(
        answerId: Long?,
        logics: List<SurveyPointSingleLogic>
    ): Long?

    fun getMultipleQuestionNextPointId(
        answersIds: List<Long>,
        logics: List<SurveyPointMultipleLogic>
    ): Long?

    fun getTextQuestionNextPointId(
        answer: String?,
        logics: List<SurveyPointTextLogic>
    ): Long?

    fun getMatrixQuestionNextPointId(
        answer: Map<Long, Long>?,
        logics: List<SurveyPointMatrixLogic>
    ): Long?

    fun getRangeQuestionNextPointId(
        answerId: Long?,
        logics: List<SurveyPointRangeLogic>
    ): Long?

    fun getFormQuestionNextPointId(
        answers: List<Pair<Long, String>>,
        logics: List<SurveyPointFormLogic>
    ): Long?

    fun getDateQuestionNextPointId(
        answer: String?,
        logics: List<SurveyPointDateLogic>
    ): Long?
}

/*
 * Groups the answer action, the answered survey point, its survey and a nullable
 * disclaimer-acceptance flag.
 */
package com.talsano.surveys

import com.talsano.surveys.entities.survey.Survey
import com.talsano.surveys.entities.survey.questions.SurveyPoint
import com.talsano.surveys.presentation.base.SurveyAnswerAction

internal data class AnswerDetails(
    val answerAction: SurveyAnswerAction,
    val surveyPoint: SurveyPoint,
    val survey: Survey,
    val disclaimerAccepted: Boolean?
)

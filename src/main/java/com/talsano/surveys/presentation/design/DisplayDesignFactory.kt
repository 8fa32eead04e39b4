/*
 * Declares the single operation for turning a survey answer type into a fragment that renders that
 * survey point.
 */
package com.talsano.surveys.presentation.design

import com.talsano.surveys.entities.survey.SurveyAnswerType
import com.talsano.surveys.entities.survey.theme.ColorScheme
import com.talsano.surveys.presentation.base.SurveyPointFragment

interface DisplayDesignFactory {
    fun createSurveyPointFragment(answerType: SurveyAnswerType): SurveyPointFragment<out ColorScheme>
}

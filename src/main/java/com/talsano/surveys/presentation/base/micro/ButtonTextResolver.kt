/*
 * Builds the labels for a survey's back and submit buttons. Each label uses text from the survey's
 * messages, and the app string resource is passed as the ifNullOrBlank fallback.
 */
package com.talsano.surveys.presentation.base.micro

import android.content.Context
import com.talsano.surveys.R
import com.talsano.surveys.entities.survey.SurveyMessages
import com.talsano.surveys.entities.survey.questions.SurveyPoint
import com.talsano.surveys.entities.survey.questions.cta.SurveyCtaSurveyPoint
import com.talsano.surveys.presentation.cta.CallToActionUtil
import com.talsano.surveys.utils.extensions.ifNullOrBlank

class ButtonTextResolver(private val surveyMessages: SurveyMessages) {
    fun resolveBackButtonText(context: Context): String =
        surveyMessages.navigationBackText.ifNullOrBlank(context.getString(R.string.talsano_navigation_button_back))

    fun resolveSubmitButtonText(context: Context, surveyPoint: SurveyPoint): String =
        if (surveyPoint is SurveyCtaSurveyPoint) {
            // Call-to-action points delegate to CallToActionUtil, which receives the configured
            // submit text; other points use that text or the default submit string.
            CallToActionUtil.resolveCtaButtonText(context, surveyPoint, surveyMessages.submitText)
        } else {
            surveyMessages.submitText.ifNullOrBlank(context.getString(R.string.talsano_button_submit))
        }
}

/*
 * Holds the currently selected theme and builds a new fragment to render a survey point of a given
 * answer type. The theme is state shared between calls, so setTheme must be called with MICRO
 * before createSurveyPointFragment. With no theme set, or with any other theme, creation throws
 * IllegalArgumentException. clearTheme sets the state back to null, so creation fails again until
 * a theme is set. Under the micro theme, each answer type maps to one freshly created fragment,
 * and the three button types share the call-to-action fragment.
 */
package com.talsano.surveys.presentation.design

import com.talsano.surveys.entities.survey.SurveyAnswerType
import com.talsano.surveys.entities.survey.theme.ColorScheme
import com.talsano.surveys.entities.survey.theme.ThemeType
import com.talsano.surveys.presentation.base.SurveyPointFragment
import com.talsano.surveys.presentation.base.micro.MicroSurveyPointFragment
import com.talsano.surveys.presentation.csat.micro.MicroSurveyPointCsatFragment
import com.talsano.surveys.presentation.cta.micro.MicroSurveyPointCtaFragment
import com.talsano.surveys.presentation.date.micro.MicroSurveyPointDateFragment
import com.talsano.surveys.presentation.form.micro.MicroSurveyPointFormFragment
import com.talsano.surveys.presentation.matrix.micro.MicroSurveyPointMatrixFragment
import com.talsano.surveys.presentation.multiple.micro.MicroSurveyPointMultipleFragment
import com.talsano.surveys.presentation.nps.micro.MicroSurveyPointNpsFragment
import com.talsano.surveys.presentation.numerical.micro.MicroSurveyPointNumericalFragment
import com.talsano.surveys.presentation.shape.micro.MicroSurveyPointShapeFragment
import com.talsano.surveys.presentation.single.micro.MicroSurveyPointSingleFragment
import com.talsano.surveys.presentation.smileyscale.micro.MicroSurveyPointSmileyScaleFragment
import com.talsano.surveys.presentation.text.micro.MicroSurveyPointTextFragment

class TalsanoDisplayDesignEngine : DisplayDesignEngine {

    /**
     * Null means no theme is selected; only setTheme and clearTheme change it, while outside
     * callers can only read it.
     */
    var currentTheme: ThemeType? = null
        private set

    override fun setTheme(themeType: ThemeType) {
        currentTheme = themeType
    }

    override fun clearTheme() {
        currentTheme = null
    }

    override fun createSurveyPointFragment(answerType: SurveyAnswerType): SurveyPointFragment<out ColorScheme> {
        // A null theme also falls into the else branch, so the exception message then reads
        // "current theme: null".
        return when (currentTheme) {
            ThemeType.MICRO -> createMicroSurveyPointFragment(answerType)
            else -> throw IllegalArgumentException("No support for this question type in current theme: $currentTheme")
        }
    }

    /**
     * This when is used as a value and has no else branch, so adding a new answer type makes it
     * fail to compile until that type gets a branch here.
     */
    private fun createMicroSurveyPointFragment(answerType: SurveyAnswerType): MicroSurveyPointFragment<*> {
        return when (answerType) {
            // All three button answer types are given the same fragment class, each call getting
            // its own new instance.
            SurveyAnswerType.BUTTON_NEXT,
            SurveyAnswerType.BUTTON_LINK,
            SurveyAnswerType.BUTTON_CLOSE -> MicroSurveyPointCtaFragment()
            SurveyAnswerType.SINGLE -> MicroSurveyPointSingleFragment()
            SurveyAnswerType.MULTIPLE -> MicroSurveyPointMultipleFragment()
            SurveyAnswerType.MATRIX -> MicroSurveyPointMatrixFragment()
            SurveyAnswerType.TEXT -> MicroSurveyPointTextFragment()
            SurveyAnswerType.DATE -> MicroSurveyPointDateFragment()
            SurveyAnswerType.SMILEY_SCALE -> MicroSurveyPointSmileyScaleFragment()
            SurveyAnswerType.NPS -> MicroSurveyPointNpsFragment()
            SurveyAnswerType.SHAPE -> MicroSurveyPointShapeFragment()
            SurveyAnswerType.NUMERICAL -> MicroSurveyPointNumericalFragment()
            SurveyAnswerType.CSAT -> MicroSurveyPointCsatFragment()
            SurveyAnswerType.FORM -> MicroSurveyPointFormFragment()
        }
    }

}

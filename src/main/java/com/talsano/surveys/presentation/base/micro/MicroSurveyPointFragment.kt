/*
 * Base for micro-styled survey point fragments: it reaches the hosting activity's survey view
 * model and, once the view is created, colors the status bar by whether the survey is shown full
 * screen.
 */
package com.talsano.surveys.presentation.base.micro

import android.graphics.Color
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import com.talsano.surveys.SurveyActivity
import com.talsano.surveys.entities.survey.theme.MicroColorScheme
import com.talsano.surveys.helpers.ViewDependencies
import com.talsano.surveys.presentation.base.DisplayEngine
import com.talsano.surveys.presentation.base.SurveyPointFragment
import com.talsano.surveys.presentation.base.SurveyViewModel

abstract class MicroSurveyPointFragment(@LayoutRes layoutId: Int) : SurveyPointFragment<MicroColorScheme>(layoutId) {

    /**
     * Throws ClassCastException if the host is not a SurveyActivity, and IllegalStateException if
     * its view model is null.
     */
    private fun requireSurveyViewModel(): SurveyViewModel =
        (requireActivity() as SurveyActivity).surveyViewModel ?: error("SurveyViewModel is not initialized")

    /**
     * Looked up again on every access through requireActivity, so it must only be read while the
     * fragment is attached.
     */
    protected val surveyViewModel: SurveyViewModel
        get() = requireSurveyViewModel()

    override fun onViewCreated(
        view: View,
        viewDependencies: ViewDependencies,
        displayEngine: DisplayEngine,
        colorScheme: MicroColorScheme
    ) {
        // A survey that is not full screen leaves the status bar transparent; a full-screen one
        // uses the scheme's answer color.
        val statusColor = if (!displayEngine.isSurveyFullScreen) {
            Color.TRANSPARENT
        } else {
            colorScheme.answer
        }
        drawStatusBarColor(statusColor)
    }

    private fun drawStatusBarColor(@ColorInt statusColor: Int) {
        requireActivity().window.apply {
            // Without this flag the window does not draw the system bar background, so the color
            // set below would not show.
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            this.statusBarColor = statusColor
        }
    }
}

/*
 * Builds the micro-style card for a multiple-choice survey question: a header, the answer content,
 * an optional disclaimer checkbox, a submit bar and a footer. Call inject first to tint every
 * child with the color scheme, then call bindData. bindData stores the BindingData that every
 * later call reads, and reading any of those values before it runs throws, because bindingData is
 * lateinit. Whenever the content reports a validation change or the disclaimer checkbox is
 * toggled, the submit bar state is rebuilt from the current validation state. getAnswer and
 * getCurrentUiState gather results from the content and disclaimer views for sending and for
 * saving UI state.
 */
package com.talsano.surveys.presentation.multiple.micro

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.cardview.widget.CardView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

import com.talsano.surveys.R
import com.talsano.surveys.entities.models.QuestionValidationState
import com.talsano.surveys.entities.survey.questions.DisclaimerSettings
import com.talsano.surveys.entities.survey.questions.getCheckboxStateToSend
import com.talsano.surveys.entities.survey.questions.question.multiple.SurveyPointMultipleSettings
import com.talsano.surveys.entities.survey.theme.MicroColorScheme
import com.talsano.surveys.helpers.ViewDependencies
import com.talsano.surveys.presentation.base.DebouncingOnClickListener
import com.talsano.surveys.presentation.base.SurveyPointViewAnswer
import com.talsano.surveys.presentation.base.micro.adjustCardHeightToPresentationStyle
import com.talsano.surveys.presentation.widget.MicroDisclaimerView
import com.talsano.surveys.presentation.widget.MicroSubmitView
import com.talsano.surveys.presentation.widget.create
import com.talsano.surveys.presentation.widget.MicroSurveyFooter
import com.talsano.surveys.presentation.widget.MicroSurveyHeader
import com.talsano.surveys.presentation.widget.SubmitViewConfiguration
import com.talsano.surveys.presentation.widget.SubmitViewState
import com.talsano.surveys.presentation.widget.SurveyHeaderBindingData
import com.talsano.surveys.utils.QuestionValidationStateBuilder
import com.talsano.surveys.utils.TalsanoViewUtils
import com.talsano.surveys.utils.extensions.mergeWith

class MicroSurveyPointMultipleView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttrs: Int = 0
) : FrameLayout(context, attrs, defStyleAttrs) {

    /**
     * Set only by bindData. It is read by disclaimerSettings, updateSubmitState and
     * currentValidationState, so none of them can run earlier.
     */
    private lateinit var bindingData: BindingData

    /**
     * Host callbacks forwarded from the child views' clicks. While a callback is null, the
     * matching click does nothing.
     */
    var onSubmitClick: (() -> Unit)? = null
    var onBackClick: (() -> Unit)? = null
    var onCloseSurveyClick: (() -> Unit)? = null
    var onPoweredByClick: (() -> Unit)? = null

    private val cardView: CardView
    private val containerView: ViewGroup
    private val wrapperView: ViewGroup
    private val surveyHeaderView: MicroSurveyHeader
    private val contentView: MicroSurveyPointMultipleContentView
    private val disclaimerView: MicroDisclaimerView
    private val submitView: MicroSubmitView
    private val footerView: MicroSurveyFooter

    /**
     * Read again from bindingData on each access, so it follows the most recent bindData call.
     */
    private val disclaimerSettings: DisclaimerSettings?
        get() = bindingData.pointSettings.disclaimerSettings

    init {
        val view = inflate(context, R.layout.view_micro_survey_point_multiple, this)
        cardView = view.findViewById(R.id.view_micro_survey_point_multiple_card)
        containerView = view.findViewById(R.id.view_micro_survey_point_multiple_container)
        wrapperView = view.findViewById(R.id.view_micro_survey_point_multiple_wrapper)
        surveyHeaderView = view.findViewById(R.id.view_micro_survey_point_multiple_survey_header)
        contentView = view.findViewById(R.id.view_micro_survey_point_multiple_content)
        disclaimerView = view.findViewById(R.id.view_micro_survey_point_multiple_disclaimer)
        submitView = view.findViewById(R.id.view_micro_survey_point_multiple_submit)
        footerView = view.findViewById(R.id.view_micro_survey_point_multiple_footer)

        // Both calls use the child views looked up just above, so they must come after those
        // lookups.
        setupContentWindowInsets()
        setupListeners()
    }

    private fun setupContentWindowInsets() {
        TalsanoViewUtils.applySafeContentPaddings(containerView)
        // Margins go on the wrapper, and the disclaimer, submit and footer views are passed along
        // with it.
        TalsanoViewUtils.applyKeyboardMargin(
            wrapperView,
            listOf(disclaimerView, submitView, footerView)
        )
    }

    private fun setupListeners() {
        // Only the close button goes through DebouncingOnClickListener. The submit, back and
        // powered-by clicks are forwarded directly.
        surveyHeaderView.setOnCloseButtonListener(object : DebouncingOnClickListener() {
            override fun doClick(v: View) {
                onCloseSurveyClick?.invoke()
            }
        })
        submitView.setOnSubmitClick { onSubmitClick?.invoke() }
        submitView.setOnBackClick { onBackClick?.invoke() }
        footerView.setOnPoweredByClick { onPoweredByClick?.invoke() }
    }

    fun inject(viewDependencies: ViewDependencies, colorScheme: MicroColorScheme) {
        // SRC_IN keeps the drawable's shape and paints it fully in the scheme's background color.
        containerView.background.colorFilter =
            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(colorScheme.background, BlendModeCompat.SRC_IN)
        surveyHeaderView.inject(colorScheme)
        contentView.inject(viewDependencies, colorScheme)
        footerView.inject(colorScheme)
        submitView.inject(colorScheme)
        disclaimerView.inject(colorScheme)
    }

    fun bindData(data: BindingData, savedState: Bundle?) {
        // Stored first because the layout helpers, disclaimer binding and submit state below all
        // read it.
        bindingData = data

        val isNotFullScreen = !bindingData.isFullScreen
        // The card's height and safe margins both depend on whether the question is shown full
        // screen.
        adjustCardHeightToPresentationStyle(cardView, isNotFullScreen)
        TalsanoViewUtils.applySafeCardMargins(cardView, isNotFullScreen)
        contentView.bindData(bindingData.contentBindingData, savedState)
        // From here on, every validation change in the content rebuilds the submit bar state.
        contentView.setOnValidationStateUpdate { updateSubmitState() }

        surveyHeaderView.bindData(data.surveyHeaderBindingData)

        footerView.visibility = if (bindingData.isFooterVisible) View.VISIBLE else View.GONE

        bindDisclaimer(savedState)
        // Runs after both the content and the disclaimer are bound, because the validation state
        // reads answers from both.
        updateSubmitState()
    }

    private fun bindDisclaimer(savedState: Bundle?) {
        val bindingData = MicroDisclaimerView.BindingData(
            disclaimerSettings = disclaimerSettings
        )
        disclaimerView.bindData(bindingData, savedState)
        // The disclaimer is still bound when its settings are null, but it stays hidden.
        disclaimerView.visibility = if (disclaimerSettings != null) View.VISIBLE else View.GONE
        disclaimerView.setOnCheckboxToggle { updateSubmitState() }
    }

    private fun updateSubmitState() {
        // Combines the static submit configuration with a freshly computed validation state on
        // each update.
        val submitViewState = SubmitViewState.create(
            config = bindingData.submitViewConfig,
            validationState = currentValidationState
        )
        submitView.setState(submitViewState)
    }

    /**
     * Recomputed on every read from the point settings, the current answer items and whether the
     * disclaimer is accepted. Nothing is cached.
     */
    val currentValidationState: QuestionValidationState
        get() {
            return QuestionValidationStateBuilder.buildMultipleChoiceValidationState(
                pointSettings = bindingData.pointSettings,
                answerItems = contentView.getAnswerItems(),
                isDisclaimerAccepted = disclaimerView.isDisclaimerAccepted()
            )
        }

    fun getAnswer(): SurveyPointViewAnswer {
        return SurveyPointViewAnswer(
            contentView.getAnswer(),
            disclaimerSettings?.getCheckboxStateToSend(disclaimerView.isDisclaimerAccepted())
        )
    }

    fun getCurrentUiState(): Bundle =
        contentView.getCurrentUiState().mergeWith(disclaimerView.getCurrentUiState())

    data class BindingData(
        val contentBindingData: MicroSurveyPointMultipleContentView.BindingData,
        val surveyHeaderBindingData: SurveyHeaderBindingData,
        val submitViewConfig: SubmitViewConfiguration,
        val isFooterVisible: Boolean,
        val isFullScreen: Boolean
    ) {
        // Computed once when BindingData is built. The cast throws ClassCastException if the
        // survey point's settings are not SurveyPointMultipleSettings.
        val pointSettings: SurveyPointMultipleSettings =
            contentBindingData.surveyPoint.settings as SurveyPointMultipleSettings
    }
}

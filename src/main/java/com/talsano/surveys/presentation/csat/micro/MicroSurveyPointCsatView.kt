/*
 * Builds a micro-survey CSAT question card from one inflated layout made of a header, rating
 * content, disclaimer, submit bar and footer. The host calls inject to apply the colour scheme and
 * bindData to supply the question. Until bindData runs, anything that reads bindingData throws.
 * Picking a rating, editing the comment or toggling the disclaimer recomputes a validation state,
 * and updateSubmitState turns that into the submit bar's state. getCurrentUiState returns a merged
 * bundle that can be passed back to bindData as savedState to restore the card.
 */
package com.talsano.surveys.presentation.csat.micro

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
import com.talsano.surveys.entities.survey.questions.question.rating.SurveyPointRatingSettings
import com.talsano.surveys.entities.survey.questions.question.rating.csat.SurveyPointCsatSettings
import com.talsano.surveys.entities.survey.theme.MicroColorScheme
import com.talsano.surveys.helpers.ViewDependencies
import com.talsano.surveys.infrastructure.network.SurveyAnswer
import com.talsano.surveys.presentation.base.DebouncingOnClickListener
import com.talsano.surveys.presentation.base.SurveyPointViewAnswer
import com.talsano.surveys.presentation.base.micro.adjustCardHeightToPresentationStyle
import com.talsano.surveys.presentation.widget.MicroDisclaimerView
import com.talsano.surveys.presentation.widget.MicroSubmitView
import com.talsano.surveys.presentation.widget.MicroSurveyFooter
import com.talsano.surveys.presentation.widget.MicroSurveyHeader
import com.talsano.surveys.presentation.widget.SubmitViewConfiguration
import com.talsano.surveys.presentation.widget.SubmitViewState
import com.talsano.surveys.presentation.widget.SurveyHeaderBindingData
import com.talsano.surveys.presentation.widget.create
import com.talsano.surveys.utils.QuestionValidationStateBuilder
import com.talsano.surveys.utils.TalsanoViewUtils
import com.talsano.surveys.utils.extensions.mergeWith

class MicroSurveyPointCsatView(context: Context, attrs: AttributeSet?, defStyleAttrs: Int) : FrameLayout(context, attrs, defStyleAttrs) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)

    private val containerView: ViewGroup
    private val wrapperView: ViewGroup
    private val cardView: CardView
    private val surveyHeaderView: MicroSurveyHeader
    private val contentView: MicroSurveyPointCsatContentView
    private val disclaimerView: MicroDisclaimerView
    private val submitView: MicroSubmitView
    private val footerView: MicroSurveyFooter

    private val isCommentAvailable: Boolean get() = bindingData.contentBindingData.isCommentAvailable
    /**
     * True only when there is neither a comment field nor a disclaimer checkbox. For example, a
     * comment-less question with null disclaimerSettings gives true, which lets the
     * onAnswerSelected handler submit as soon as a rating is tapped.
     */
    private val canSubmitImmediately: Boolean get() = !isCommentAvailable && !hasDisclaimerCheckbox
    private val disclaimerSettings: DisclaimerSettings? get() = bindingData.pointSettings.disclaimerSettings
    /**
     * The == true comparison makes missing disclaimer settings count as having no checkbox.
     */
    private val hasDisclaimerCheckbox: Boolean get() = disclaimerSettings?.checkboxVisible == true

    /**
     * Combines the content view's current answers with the disclaimer checkbox state, read fresh
     * on every access.
     */
    val answer: SurveyPointViewAnswer get() = createPointViewAnswer(contentView.answer)

    /**
     * Rebuilt on every read from live view state. A comment counts as filled only if it is not
     * blank, so a comment of only spaces is not filled.
     */
    val currentValidationState: QuestionValidationState get() =  QuestionValidationStateBuilder.buildRatingValidationState(
        bindingData.pointSettings as SurveyPointRatingSettings,
        isAnswerSelected = contentView.selectedAnswer != null,
        isCommentAvailable = isCommentAvailable,
        isCommentFilled = contentView.commentFieldText.isNotBlank(),
        isDisclaimerAccepted = disclaimerView.isDisclaimerAccepted
    )

    init {
        // Passing this as the root attaches the layout to this FrameLayout, so the lookups below
        // search inside it.
        val view = inflate(context, R.layout.view_micro_survey_point_csat, this)
        cardView = view.findViewById(R.id.view_micro_survey_point_csat_card)
        containerView = view.findViewById(R.id.view_micro_survey_point_csat_container)
        wrapperView = view.findViewById(R.id.view_micro_survey_point_csat_wrapper)
        surveyHeaderView = view.findViewById(R.id.view_micro_survey_point_csat_survey_header)
        contentView = view.findViewById(R.id.view_micro_survey_point_csat_content)
        disclaimerView = view.findViewById(R.id.view_micro_survey_point_csat_disclaimer)
        submitView = view.findViewById(R.id.view_micro_survey_point_csat_submit)
        footerView = view.findViewById(R.id.view_micro_survey_point_csat_footer)

        // These calls run after every view field is assigned, because both helpers use those
        // views.
        setupContentWindowInsets()
        setupListeners()
    }

    /**
     * Assigned only in bindData. The answer and validation getters, and the listener callbacks,
     * all read it.
     */
    private lateinit var bindingData: BindingData

    private fun setupContentWindowInsets() {
        TalsanoViewUtils.applySafeContentPaddings(containerView)
        // The wrapper's margin follows the keyboard, and the disclaimer, submit and footer views
        // are passed along to the helper.
        TalsanoViewUtils.applyKeyboardMargin(wrapperView, listOf(disclaimerView, submitView, footerView))
    }

    private fun setupListeners() {
        // Sends a single-answer list built from the tapped rating rather than reading
        // contentView.answer, together with canSubmitImmediately as it stands at that moment.
        contentView.setOnAnswerSelected { answer ->
            val pointViewAnswer = createPointViewAnswer(answers = listOf(answer))
            onAnswerSelected?.invoke(pointViewAnswer, canSubmitImmediately)
        }
        // The debouncing listener keeps rapid repeated taps on close from each reaching
        // onCloseSurveyClick.
        surveyHeaderView.setOnCloseButtonListener(object : DebouncingOnClickListener() {
            override fun doClick(v: View?) {
                onCloseSurveyClick?.invoke()
            }
        })
        submitView.setOnSubmitClick { onSubmitClick?.invoke() }
        submitView.setOnBackClick { onBackClick?.invoke() }
        footerView.setOnPoweredByClick { onPoweredByClick?.invoke() }
    }

    fun inject(viewDependencies: ViewDependencies, colorScheme: MicroColorScheme) {
        // SRC_IN paints the scheme colour only where the background drawable is opaque, so its
        // shape and rounded corners are kept. This requires the container to have a background.
        containerView.background.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
            /* color = */ colorScheme.background,
            /* mode = */ BlendModeCompat.SRC_IN
        )
        surveyHeaderView.inject(colorScheme)
        contentView.inject(viewDependencies, colorScheme)
        footerView.inject(colorScheme)
        submitView.inject(colorScheme)
        disclaimerView.inject(colorScheme)
    }

    fun bindData(data: BindingData, savedState: Bundle?) {
        bindingData = data

        // The card is sized and given safe margins as a floating card only when isFullScreen is
        // false.
        cardView.adjustCardHeightToPresentationStyle(data.isFullScreen.not())
        TalsanoViewUtils.applySafeCardMargins(cardView, data.isFullScreen.not())

        contentView.bindData(data.contentBindingData, savedState)
        // This listener is registered after the content is bound, and the updateSubmitState call
        // at the end of bindData sets the initial submit state.
        contentView.setOnValidationStateUpdate {
            updateSubmitState()
        }
        surveyHeaderView.bindData(data.surveyHeaderBindingData)
        // true maps to VISIBLE and false to GONE.
        footerView.visibility = data.isFooterVisible.takeIf { it }?.let { VISIBLE } ?: GONE

        bindDisclaimer(savedState)

        updateSubmitState()
    }

    private fun bindDisclaimer(savedState: Bundle?) {
        disclaimerView.bindData(MicroDisclaimerView.BindingData(disclaimerSettings), savedState)
        // The disclaimer is shown whenever settings exist, even if its checkbox is hidden. The
        // checkbox only affects canSubmitImmediately and validation.
        disclaimerView.visibility = disclaimerSettings?.let { VISIBLE } ?: GONE

        disclaimerView.setOnCheckboxToggle {
            updateSubmitState()
        }
    }

    private fun updateSubmitState() {
        // The submit bar's state depends on both the static configuration and the current
        // validation result.
        val submitState = SubmitViewState.create(bindingData.submitViewConfig, currentValidationState)
        submitView.setState(submitState)
    }

    /**
     * The Boolean argument is canSubmitImmediately at the time of selection.
     */
    var onAnswerSelected: ((SurveyPointViewAnswer, Boolean) -> Unit)? = null
    var onSubmitClick: (() -> Unit)? = null
    var onPoweredByClick: (() -> Unit)? = null
    var onCloseSurveyClick: (() -> Unit)? = null
    var onBackClick: (() -> Unit)? = null

    private fun createPointViewAnswer(answers: List<SurveyAnswer>) = SurveyPointViewAnswer(
        answers = answers,
        selectedDisclaimerCheckboxes = disclaimerSettings?.getCheckboxStateToSend(disclaimerView.isDisclaimerAccepted)
    )

    fun getCurrentUiState(): Bundle {
        // Gathers content and disclaimer state into one bundle for the savedState argument of
        // bindData.
        return contentView.currentUiState.mergeWith(disclaimerView.currentUiState)
    }

    data class BindingData(
        val contentBindingData: MicroSurveyPointCsatContentView.BindingData,
        val surveyHeaderBindingData: SurveyHeaderBindingData,
        val submitViewConfig: SubmitViewConfiguration,
        val isFooterVisible: Boolean,
        val isFullScreen: Boolean,
    ) {
        /**
         * Evaluated once when BindingData is created. The as cast throws ClassCastException if the
         * point's settings are not CSAT settings.
         */
        val surveyPoint = contentBindingData.surveyPoint
        val pointSettings = surveyPoint.settings as SurveyPointCsatSettings
    }
}

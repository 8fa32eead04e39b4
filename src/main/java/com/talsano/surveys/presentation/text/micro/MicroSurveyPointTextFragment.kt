/*
 * Shows a micro-survey text question and handles its submission, with an optional AI follow-up
 * step. onViewCreated stores the display engine, then setupView restores any saved state from the
 * view model, binds the view and wires its callbacks. A valid submit either sends the answer at
 * once or starts a coroutine that asks for a follow-up question. A failed request submits the
 * answer instead. onStop saves the view's UI state under the survey point's id, and the next
 * setupView restores it.
 */
package com.talsano.surveys.presentation.text.micro

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.talsano.surveys.R
import com.talsano.surveys.entities.survey.questions.question.SurveyQuestionSurveyPoint
import com.talsano.surveys.entities.survey.theme.MicroColorScheme
import com.talsano.surveys.helpers.ViewDependencies
import com.talsano.surveys.presentation.base.DisplayEngine
import com.talsano.surveys.presentation.base.micro.MicroSurveyPointFragment
import com.talsano.surveys.presentation.text.FollowUpQuestionEvent
import com.talsano.surveys.presentation.text.SurveyPointTextDisplayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MicroSurveyPointTextFragment :
    MicroSurveyPointFragment(R.layout.fragment_micro_survey_point_text) {
    /**
     * Set in onViewCreated before setupView runs, because bindingData and the close listener read
     * it; any earlier read throws.
     */
    private lateinit var displayEngine: DisplayEngine
    /**
     * Holds the latest follow-up request, so a repeat tap while it is active starts no second
     * request.
     */
    private var followUpQuestionJob: Job? = null

    private val isFollowUpRequestRunning
        get() = followUpQuestionJob?.isActive == true

    /**
     * Expects the displayer to hold a SurveyQuestionSurveyPoint; any other point type makes this
     * cast throw.
     */
    private val surveyPoint: SurveyQuestionSurveyPoint
        get() = pointDisplayer.surveyPoint as SurveyQuestionSurveyPoint
    private val pointView: MicroSurveyPointTextView
        get() = requireView().findViewById(R.id.fragment_micro_survey_point_text_view)
    private val textDisplayer: SurveyPointTextDisplayer
        get() = pointDisplayer as SurveyPointTextDisplayer

    override fun onViewCreated(
        view: View,
        viewDependencies: ViewDependencies,
        displayEngine: DisplayEngine,
        colorScheme: MicroColorScheme
    ) {
        super.onViewCreated(view, viewDependencies, displayEngine, colorScheme)
        this.displayEngine = displayEngine
        setupView(viewDependencies, colorScheme)
    }

    private fun setupView(viewDependencies: ViewDependencies, colorScheme: MicroColorScheme) {
        // Reads back what saveUiState stored under the same id, so a view rebuilt after a stop
        // shows its earlier input.
        val pointState = surveyViewModel.restorePointState(surveyPoint.id)

        pointView.inject(viewDependencies, colorScheme)
        pointView.bindData(bindingData, pointState)
        setupListeners()
    }

    /**
     * Built anew on every read from the displayer and engine; a missing placeholder message
     * becomes an empty string.
     */
    private val bindingData: MicroSurveyPointTextView.BindingData
        get() = MicroSurveyPointTextView.BindingData(
            contentBindingData = MicroSurveyPointTextContentView.BindingData(
                surveyPoint = surveyPoint,
                questionHeaderBindingData = pointDisplayer.questionHeaderBindingData,
                inputTextPlaceholder = pointDisplayer.surveyMessages.inputTextPlaceholder ?: "",
                followUpLimit = textDisplayer.followUpLimit
            ),
            surveyHeaderBindingData = pointDisplayer.surveyHeaderBindingData,
            submitViewConfiguration = pointDisplayer.getSubmitViewConfiguration(requireContext()),
            isFooterVisible = !displayEngine.shouldHideFooter(),
            isSurveyNoBackground = displayEngine.isSurveyFullScreen(),
        )

    private fun setupListeners() {
        pointView.run {
            onCloseSurveyClick = { displayEngine.surveyClosed() }
            onSubmitClick = { this@MicroSurveyPointTextFragment.onSubmitClick() }
            onBackClick = { pointDisplayer.onBackClick() }
            onPoweredByClick = { pointDisplayer.onPoweredByClick(activity) }
        }
    }

    // With AI follow-up enabled, a valid submit asks for a follow-up question instead of submitting
    private fun onSubmitClick() {
        // Input that fails validation is ignored here, whether or not follow-up is enabled.
        if (pointView.currentValidationState.isSuccess) {
            if (!pointView.isAiFollowUpEnabled) {
                pointDisplayer.onQuestionSubmit(pointView.getAnswer())
            } else if (!isFollowUpRequestRunning) {
                // Tied to the view's lifecycle scope, so the request is cancelled if the view is
                // destroyed.
                followUpQuestionJob = viewLifecycleOwner.lifecycleScope.launch {
                    requestFollowUpQuestion()
                }
            }
        }
    }

    private suspend fun requestFollowUpQuestion() {
        pointView.showProgressAnimation(true)
        // Suspends while the progress animation stays visible, and sends every answer the view
        // holds.
        val response = textDisplayer.requestFollowUpQuestion(pointView.getAnswers())
        pointView.showProgressAnimation(false)
        when (response) {
            is FollowUpQuestionEvent.Success -> {
                pointView.addFollowUpQuestion(response.question)
            }

            is FollowUpQuestionEvent.Error -> {
                // An error submits the current answer, just as when follow-up is off.
                pointDisplayer.onQuestionSubmit(pointView.getAnswer())
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Saved on every stop, so state survives leaving the screen and coming back.
        saveUiState()
    }

    private fun saveUiState() {
        surveyViewModel.savePointState(surveyPoint.id, pointView.getCurrentUiState())
    }
}

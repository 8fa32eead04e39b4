/*
 * Shows a shape survey point in the micro layout and feeds user actions to the point displayer.
 * onViewCreated stores the display engine before setupView runs, because bindingData and the
 * listeners read it. setupView then restores any saved UI state, injects dependencies, binds data
 * and wires the listeners. onStop saves the view's UI state under the point id, so a recreated
 * view starts where it left off.
 */
package com.talsano.surveys.presentation.shape.micro

import android.view.View

import com.talsano.surveys.R
import com.talsano.surveys.entities.survey.questions.question.SurveyQuestionSurveyPoint
import com.talsano.surveys.entities.survey.theme.MicroColorScheme
import com.talsano.surveys.helpers.ViewDependencies
import com.talsano.surveys.presentation.base.DisplayEngine
import com.talsano.surveys.presentation.base.micro.MicroSurveyPointFragment
import com.talsano.surveys.utils.ScreenUtils

internal class MicroSurveyPointShapeFragment :
    MicroSurveyPointFragment(R.layout.fragment_micro_survey_point_shape) {

    /**
     * This is set in onViewCreated. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var displayEngine: DisplayEngine

    private val surveyPoint
        get() = pointDisplayer.surveyPoint as SurveyQuestionSurveyPoint

    /**
     * The view is looked up on every access through requireView, so this only works while the
     * fragment's view exists.
     */
    private val pointView: MicroSurveyPointShapeView
        get() = requireView().findViewById(R.id.fragment_micro_survey_point_shape_view)

    override fun onViewCreated(
        view: View,
        viewDependencies: ViewDependencies,
        displayEngine: DisplayEngine,
        colorScheme: MicroColorScheme,
    ) {
        super.onViewCreated(view, viewDependencies, displayEngine, colorScheme)

        this.displayEngine = displayEngine

        setupView(viewDependencies, colorScheme)
    }

    private fun setupView(viewDependencies: ViewDependencies, colorScheme: MicroColorScheme) {
        // The state is restored before binding so bindData receives what saveUiState stored for
        // this point id.
        val uiState = surveyViewModel.restorePointState(surveyPoint.id)

        pointView.inject(viewDependencies, colorScheme)
        pointView.bindData(bindingData, uiState)

        setupListeners()
    }

    /**
     * This is rebuilt on each read. A missing placeholder becomes an empty string, and the
     * powered-by footer shows only when shouldHideFooter is false.
     */
    private val bindingData get() = MicroSurveyPointShapeView.BindingData(
        MicroSurveyPointShapeContentView.BindingData(
            surveyPoint = surveyPoint,
            questionHeaderBindingData = pointDisplayer.questionHeaderBindingData,
            inputTextPlaceholder = pointDisplayer.surveyMessages.inputTextPlaceholder ?: "",
            screenWidth = ScreenUtils.getScreenWidth(requireActivity().windowManager)
        ),
        surveyHeaderBindingData = pointDisplayer.surveyHeaderBindingData,
        submitConfiguration = pointDisplayer.getSubmitViewConfiguration(requireContext()),
        showPowerBy = !displayEngine.shouldHideFooter(),
        isInternalTheme = displayEngine.isSurveyFullScreen()
    )

    private fun setupListeners() {
        pointView.let {
            it.setOnAnswerSelected { answer, isSelected ->
                pointDisplayer.onSingleChoiceAnswerSelected(answer, isSelected)
            }

            it.setOnCloseSurveyClick(displayEngine::surveyClosed)
            it.setOnSubmitClick(::onSubmitClick)
            it.setOnBackClick(pointDisplayer::onBackClick)
            it.setOnPoweredByClick {
                pointDisplayer.onPoweredByClick(activity)
            }
        }
    }

    /**
     * Nothing is submitted unless the view's current validation state is a success. Otherwise the
     * view's answer goes to onQuestionSubmit.
     */
    fun onSubmitClick() {
        if (!pointView.currentValidationState.isSuccess) {
            return
        }

        pointDisplayer.onQuestionSubmit(pointView.getAnswer())
    }

    override fun onStop() {
        super.onStop()

        saveUiState()
    }

    /**
     * The state is saved under the same point id that setupView restores from.
     */
    private fun saveUiState() {
        val uiState = pointView.getCurrentUiState()
        surveyViewModel.savePointState(surveyPoint.id, uiState)
    }
}

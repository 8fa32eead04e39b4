/*
 * Renders a numerical rating question as a header, a list of answer options, optional left and
 * right legend labels and an optional comment field. Callers must call inject before bindData,
 * because the adapter is built with the injected color scheme and most members read the lateinit
 * bindingData. The list direction comes from shouldLayoutVertically, which is re-evaluated by the
 * constraints, the layout manager, the adapter choice and the legend visibility. A selection
 * travels from the adapter to the private onAnswerSelected, which reveals the comment field,
 * signals validation and passes a SurveyAnswer to the public callback. getCurrentUiState writes
 * the selected answer id and the comment text to a Bundle, and bindData reads them back under the
 * same keys.
 */
package com.talsano.surveys.presentation.numerical.micro

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talsano.surveys.R
import com.talsano.surveys.entities.survey.questions.question.QuestionPointAnswer
import com.talsano.surveys.entities.survey.questions.question.SurveyQuestionSurveyPoint
import com.talsano.surveys.entities.survey.questions.question.rating.numerical.SurveyPointNumericalSettings
import com.talsano.surveys.entities.survey.theme.MicroColorScheme
import com.talsano.surveys.helpers.ViewDependencies
import com.talsano.surveys.infrastructure.network.SurveyAnswer
import com.talsano.surveys.presentation.base.micro.HorizontalSpaceItemDecoration
import com.talsano.surveys.presentation.numerical.micro.adapters.MicroNumericalBaseAdapter
import com.talsano.surveys.presentation.numerical.micro.adapters.MicroNumericalHorizontalAdapter
import com.talsano.surveys.presentation.numerical.micro.adapters.MicroNumericalVerticalAdapter
import com.talsano.surveys.presentation.widget.MicroQuestionHeader
import com.talsano.surveys.presentation.widget.MicroTalsanoCommentField
import com.talsano.surveys.presentation.widget.QuestionHeaderBindingData
import com.talsano.surveys.utils.AccessibilityUtils
import com.talsano.surveys.utils.ScreenUtils
import com.talsano.surveys.utils.extensions.getDimensionPx
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class MicroSurveyPointNumericalContentView @JvmOverloads constructor(
    context: Context,
    attrsSet: AttributeSet? = null,
    defStyleAttrs: Int = 0
) : FrameLayout(context, attrsSet, defStyleAttrs) {

    private val questionHeaderView: MicroQuestionHeader
    private val recyclerView: RecyclerView
    private val leftDescriptionTextView: TextView
    private val rightDescriptionTextView: TextView
    internal val commentField: MicroTalsanoCommentField
    /**
     * These lateinit fields are set only by inject, bindData and setupAdapter, so reading them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var bindingData: BindingData
    private lateinit var colorScheme: MicroColorScheme
    private lateinit var adapter: MicroNumericalBaseAdapter<*>
    private val surveyPoint: SurveyQuestionSurveyPoint
        get() = bindingData.surveyPoint
    /**
     * This cast throws ClassCastException if the survey point carries settings of any other type.
     */
    private val surveyPointSettings: SurveyPointNumericalSettings
        get() = surveyPoint.settings as SurveyPointNumericalSettings
    var onAnswerSelected: ((SurveyAnswer) -> Unit)? = null
    var onValidationStateUpdate: (() -> Unit)? = null
    /**
     * Holds the latest comment text. It is seeded from the saved Bundle and then updated on every
     * edit through onCommentChanged.
     */
    var commentFieldText: String = ""
        private set

    /**
     * Delegates to the adapter, so reading it before bindData has built the adapter throws.
     */
    val selectedAnswer: QuestionPointAnswer?
        get() = adapter.selectedAnswer

    init {
        val view = inflate(context, R.layout.view_micro_survey_point_numerical_content, this)
        questionHeaderView = view.findViewById(R.id.view_micro_survey_point_numerical_content_header)
        recyclerView = view.findViewById(R.id.view_micro_survey_point_numerical_content_recycler)
        leftDescriptionTextView = view.findViewById(R.id.view_micro_question_legend_label_left)
        rightDescriptionTextView = view.findViewById(R.id.view_micro_question_legend_label_right)
        commentField = view.findViewById(R.id.view_micro_survey_point_numerical_content_comment_field)
    }

    fun inject(viewDependencies: ViewDependencies, colorScheme: MicroColorScheme) {
        this.colorScheme = colorScheme
        questionHeaderView.inject(viewDependencies, colorScheme)
        leftDescriptionTextView.setTextColor(colorScheme.answer)
        rightDescriptionTextView.setTextColor(colorScheme.answer)
        commentField.inject(colorScheme)
    }

    /**
     * The list is set up before the comment field, and both read the same savedState to restore
     * the selection and the comment.
     */
    fun bindData(bindingData: BindingData, savedState: Bundle?) {
        this.bindingData = bindingData
        bindHeader()
        setupList(savedState)
        bindDescriptionTexts()
        bindCommentField(savedState)
    }

    private fun bindHeader() {
        questionHeaderView.bindData(bindingData.questionHeaderBindingData)
    }

    private fun setupList(savedState: Bundle?) {
        setupRecyclerView()
        setupAdapter(savedState)
    }

    private fun setupRecyclerView() {
        setupRecyclerConstraints()
        setupLayoutManager()
        // With no item animator, adapter updates such as a selection change redraw without
        // animation.
        recyclerView.itemAnimator = null
    }

    /**
     * In vertical mode, a width of 0 lets the constraints size the list. In horizontal mode, the
     * list wraps its content, but constrainedWidth keeps it within its constraints.
     */
    private fun setupRecyclerConstraints() {
        (recyclerView.layoutParams as ConstraintLayout.LayoutParams).apply {
            val shouldLayoutVertically = shouldLayoutVertically()
            constrainedWidth = !shouldLayoutVertically
            width = if (shouldLayoutVertically) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
            recyclerView.layoutParams = this
        }
    }

    private fun setupLayoutManager() {
        with(shouldLayoutVertically()) {
            val orientation = if (this) RecyclerView.VERTICAL else RecyclerView.HORIZONTAL
            // Reverse layout is on only in vertical mode, so the first answer is drawn at the
            // bottom of the list.
            val reverseLayout = this
            recyclerView.layoutManager = LinearLayoutManager(
                context,
                orientation,
                reverseLayout
            )
        }
    }

    private fun setupAdapter(savedState: Bundle?) {
        with(shouldLayoutVertically()) {
            if (this) {
                adapter = MicroNumericalVerticalAdapter(
                    data = surveyPoint.answers,
                    colorScheme = colorScheme,
                    settings = surveyPointSettings
                )
            } else {
                adapter = MicroNumericalHorizontalAdapter(
                    data = surveyPoint.answers,
                    colorScheme = colorScheme,
                    settings = surveyPointSettings
                )
                // Adds the spacing dimension between horizontal items.
                recyclerView.addItemDecoration(
                    HorizontalSpaceItemDecoration(
                        this@MicroSurveyPointNumericalContentView.getDimensionPx(R.dimen.talsano_micro_question_numerical_horizontal_item_spacing)
                    )
                )
                recyclerView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            }
        }
        // A function-type property cannot be called like this, so the call resolves to the private
        // onAnswerSelected(QuestionPointAnswer) overload.
        adapter.setListener { answer ->
            onAnswerSelected(answer)
        }
        // The restored selection is applied before the adapter is attached, so the first draw
        // already shows it.
        restoreSelectedAnswer(savedState)?.apply {
            adapter.updateSelectedAnswer(this)
        }
        recyclerView.adapter = adapter
    }

    /**
     * For example, 6 answers on a screen that is not wide give a vertical list, 5 answers give a
     * horizontal one, and a wide screen always gives a horizontal one.
     */
    private fun shouldLayoutVertically(): Boolean {
        return surveyPoint.answers.size > HORIZONTAL_ITEM_COUNT_THRESHOLD &&
                !ScreenUtils.isWideScreen(resources)
    }

    /**
     * Returns null when there is no Bundle, when the key is absent, or when the stored id no
     * longer matches an answer. The containsKey check matters because getLong returns 0 for a
     * missing key.
     */
    private fun restoreSelectedAnswer(savedState: Bundle?): QuestionPointAnswer? {
        return savedState?.let {
            if (it.containsKey(SELECTED_ANSWER_ID)) {
                val id = it.getLong(SELECTED_ANSWER_ID)
                surveyPoint.answers.firstOrNull { it.id == id }
            } else {
                null
            }
        }
    }

    /**
     * A null text becomes "" and its label is hidden. Both labels are also hidden in vertical
     * mode.
     */
    private fun bindDescriptionTexts() {
        surveyPointSettings.leftText.orEmpty().apply {
            leftDescriptionTextView.text = this
            leftDescriptionTextView.isVisible = !shouldLayoutVertically() && this.isNotBlank()
        }
        surveyPointSettings.rightText.orEmpty().apply {
            rightDescriptionTextView.text = this
            rightDescriptionTextView.isVisible = !shouldLayoutVertically() && this.isNotBlank()
        }
    }

    private fun bindCommentField(savedState: Bundle?) {
        commentFieldText = restoreComment(savedState)
        commentField.setLabel(surveyPointSettings.commentLabel.orEmpty())
        // An empty hint from the binding data falls back to the shared placeholder string.
        val hint = bindingData.commentHint.ifEmpty { resources.getString(R.string.talsano_input_text_placeholder) }
        commentField.setInputHint(hint)

        // The field stays hidden until a saved selection is restored here or a new selection is
        // made through onAnswerSelected.
        commentField.isVisible =
            bindingData.isCommentAvailable() && restoreSelectedAnswer(savedState) != null
        commentField.bindTextInput(commentFieldText, this::onCommentChanged)
    }

    private fun restoreComment(savedState: Bundle?): String =
        savedState?.getString(COMMENT_FIELD_TEXT) ?: ""

    private fun onAnswerSelected(answer: QuestionPointAnswer) {
        if (bindingData.isCommentAvailable()) {
            showCommentField()
        }
        updateValidationState()
        val surveyAnswer = buildSurveyAnswer(answer)
        onAnswerSelected?.invoke(surveyAnswer)
    }

    /**
     * When no lifecycle owner is attached to the view tree, nothing is launched and null is
     * returned. Otherwise the work runs in that owner's lifecycleScope and is cancelled along with
     * it.
     */
    private fun showCommentField(): Job? = ViewTreeLifecycleOwner.get(this)?.lifecycleScope?.launch {
        commentField.visibility = View.VISIBLE
        commentField.clearInputFocus()
        scrollToCommentField()
    }

    private suspend fun scrollToCommentField() {
        // While TalkBack is on, the field is shown but the view does not auto-scroll to it.
        if (AccessibilityUtils.isTalkbackEnabled(context)) return
        // Waits SHOW_COMMENT_DELAY milliseconds. doOnLayout then scrolls immediately if the field
        // is already laid out, or after its next layout otherwise.
        delay(SHOW_COMMENT_DELAY)
        commentField.doOnLayout {
            commentField.scrollTo()
        }
    }

    /**
     * Passed to the comment field as its text-change callback, so each keystroke re-triggers
     * validation.
     */
    internal fun onCommentChanged(text: String) {
        this.commentFieldText = text
        updateValidationState()
    }

    private fun updateValidationState() {
        onValidationStateUpdate?.invoke()
    }

    /**
     * Returns a list of zero or one SurveyAnswer, depending on whether an answer is selected.
     */
    fun getAnswer(): List<SurveyAnswer> {
        val questionPointAnswer = selectedAnswer
        return if (questionPointAnswer != null) {
            listOf(buildSurveyAnswer(questionPointAnswer))
        } else {
            emptyList()
        }
    }

    private fun buildSurveyAnswer(questionPointAnswer: QuestionPointAnswer) =
        SurveyAnswer().apply {
            questionAnswerId = questionPointAnswer.id
            answer = questionPointAnswer.possibleAnswer
            // The comment is null when it is blank or when no answer allows comments. For example,
            // "  " gives null.
            comment = commentFieldText.takeIf { it.isNotBlank() && bindingData.isCommentAvailable() }
        }

    /**
     * The id is written only when an answer is selected, so restoreSelectedAnswer can tell "no
     * selection" apart from an id of 0.
     */
    fun getCurrentUiState(): Bundle {
        val bundle = Bundle()
        selectedAnswer?.let {
            bundle.putLong(SELECTED_ANSWER_ID, it.id)
        }
        bundle.putString(COMMENT_FIELD_TEXT, commentFieldText)
        return bundle
    }

    data class BindingData(
        val surveyPoint: SurveyQuestionSurveyPoint,
        val questionHeaderBindingData: QuestionHeaderBindingData,
        val commentHint: String,
        val screenWidth: Int
    ) {

        /**
         * True when at least one answer allows a comment, whichever answer is actually selected.
         */
        fun isCommentAvailable() = surveyPoint.answers.any {
            it.addingCommentAvailable
        }
    }

    companion object {
        /**
         * The delay in milliseconds before scrolling to a newly shown comment field.
         */
        private const val SHOW_COMMENT_DELAY = 250L
        private const val HORIZONTAL_ITEM_COUNT_THRESHOLD = 5
        /**
         * These public keys are shared by getCurrentUiState and the restore functions.
         */
        const val SELECTED_ANSWER_ID = "SELECTED_ANSWER_ID"
        const val COMMENT_FIELD_TEXT = "COMMENT_FIELD_TEXT"
    }
}

/*
 * Turns each survey question type's settings and the current answer inputs into a
 * QuestionValidationState with two flags: whether the question counts as completed, and the
 * areUnsatisfiedQuestionRequirementsFulfilled flag. Every builder combines its own answer and
 * comment checks with isDisclaimerSatisfied using AND, so a visible, required, unaccepted
 * disclaimer checkbox blocks completion for every question type. The choice and matrix builders
 * inspect the answer items themselves. The text, NPS, smiley, rating, date and form builders rely
 * on booleans the caller has already computed. The object keeps no state, so its methods can be
 * called in any order.
 */
package com.talsano.surveys.utils

import com.talsano.surveys.entities.models.QuestionValidationState
import com.talsano.surveys.entities.survey.questions.DisclaimerSettings
import com.talsano.surveys.entities.survey.questions.cta.CtaSettings
import com.talsano.surveys.entities.survey.questions.form.SurveyFormPointSettings
import com.talsano.surveys.entities.survey.questions.nps.SurveyNpsPointSettings
import com.talsano.surveys.entities.survey.questions.question.date.SurveyPointDateSettings
import com.talsano.surveys.entities.survey.questions.question.matrix.SurveyPointMatrixSettings
import com.talsano.surveys.entities.survey.questions.question.multiple.SurveyPointMultipleSettings
import com.talsano.surveys.entities.survey.questions.question.rating.SurveyPointRatingSettings
import com.talsano.surveys.entities.survey.questions.question.single.SurveyPointSingleSettings
import com.talsano.surveys.entities.survey.questions.question.smileyScale.SurveyPointSmileyScaleSettings
import com.talsano.surveys.entities.survey.questions.question.text.SurveyPointTextSettings
import com.talsano.surveys.presentation.matrix.micro.MicroSurveyPointMatrixAnswerItem
import com.talsano.surveys.presentation.multiple.micro.MicroSurveyPointMultipleAnswerItem
import com.talsano.surveys.presentation.single.micro.MicroSurveyPointSingleAnswerItem

internal object QuestionValidationStateBuilder {

    /**
     * A CTA has no answer to check, so completion rests only on the disclaimer, and the second
     * flag is fixed at false.
     */
    fun buildCtaValidationState(pointSettings: CtaSettings, isDisclaimerAccepted: Boolean): QuestionValidationState {
        val isCompleted = isDisclaimerSatisfied(pointSettings.disclaimerSettings, isDisclaimerAccepted)
        val areUnsatisfiedQuestionRequirementsFulfilled = false
        return QuestionValidationState(
            isCompleted = isCompleted,
            areUnsatisfiedQuestionRequirementsFulfilled = areUnsatisfiedQuestionRequirementsFulfilled
        )
    }

    fun buildSingleChoiceValidationState(
        pointSettings: SurveyPointSingleSettings,
        answerItems: List<MicroSurveyPointSingleAnswerItem>,
        wasAnswerWithCommentSelectedFirst: Boolean,
        isDisclaimerAccepted: Boolean,
    ): QuestionValidationState {
        val isOneItemSelected = answerItems.any { it.isSelected }
        // An optional question counts as answered even with nothing selected, while a mandatory
        // one needs at least one selected item, so an empty list leaves it incomplete.
        val isAnswerProvided = isOneItemSelected || !pointSettings.isMandatory
        // all() is true on an empty list, and an item fails only when it is selected, offers a
        // comment, has a blank comment and the settings do not explicitly waive the comment.
        val isCommentProvidedIfNeeded = answerItems.all { isSingleChoiceCommentSuccess(it, pointSettings) }
        val isDisclaimerSatisfied = isDisclaimerSatisfied(pointSettings.disclaimerSettings, isDisclaimerAccepted)
        val isCompleted = isAnswerProvided && isCommentProvidedIfNeeded && isDisclaimerSatisfied
        // True only when the question is mandatory, the first selection was not an answer with a
        // comment, and no disclaimer checkbox is shown; the != true comparison makes a null
        // disclaimer count as no checkbox.
        val areUnsatisfiedQuestionRequirementsFulfilled =
            pointSettings.isMandatory && !wasAnswerWithCommentSelectedFirst &&
                    pointSettings.disclaimerSettings?.checkboxVisible != true
        return QuestionValidationState(isCompleted, areUnsatisfiedQuestionRequirementsFulfilled)
    }

    /**
     * Only an explicit false in isCommentMandatory waives the comment here, whereas the NPS,
     * smiley, rating and date builders demand one only on an explicit true. Example: a selected
     * item with a comment field, a blank comment and isCommentMandatory true gives false, so the
     * question is incomplete.
     */
    private fun isSingleChoiceCommentSuccess(
        answerItem: MicroSurveyPointSingleAnswerItem,
        pointSettings: SurveyPointSingleSettings,
    ): Boolean {
        return !answerItem.isSelected || !answerItem.isCommentAvailable || answerItem.comment.isNotBlank() || pointSettings.isCommentMandatory == false
    }

    /**
     * Uses the same answer and comment checks as single choice, but has no first-selection input
     * and always sets the second flag to false.
     */
    fun buildMultipleChoiceValidationState(
        pointSettings: SurveyPointMultipleSettings,
        answerItems: List<MicroSurveyPointMultipleAnswerItem>,
        isDisclaimerAccepted: Boolean,
    ): QuestionValidationState {
        val isOneItemSelected = answerItems.any { it.isSelected }
        val isAnswerProvided = isOneItemSelected || !pointSettings.isMandatory
        val isCommentProvidedIfNeeded = answerItems.all { isMultipleChoiceCommentSuccess(it, pointSettings) }
        val isDisclaimerSatisfied = isDisclaimerSatisfied(pointSettings.disclaimerSettings, isDisclaimerAccepted)
        val isCompleted = isAnswerProvided && isCommentProvidedIfNeeded && isDisclaimerSatisfied
        val areUnsatisfiedQuestionRequirementsFulfilled = false
        return QuestionValidationState(isCompleted, areUnsatisfiedQuestionRequirementsFulfilled)
    }

    private fun isMultipleChoiceCommentSuccess(
        answerItem: MicroSurveyPointMultipleAnswerItem,
        pointSettings: SurveyPointMultipleSettings,
    ): Boolean {
        return !answerItem.isSelected || !answerItem.isCommentAvailable || answerItem.comment.isNotBlank() || pointSettings.isCommentMandatory == false
    }

    /**
     * The caller decides what counts as a provided text answer; this method only waives that
     * answer for non-mandatory questions and adds the disclaimer check.
     */
    fun buildTextValidationState(
        pointSettings: SurveyPointTextSettings,
        isAnswerProvided: Boolean,
        isDisclaimerAccepted: Boolean,
    ): QuestionValidationState {
        val isAnswerProvidedIfNeeded = isAnswerProvided || !pointSettings.isMandatory
        val isDisclaimerSatisfied = isDisclaimerSatisfied(pointSettings.disclaimerSettings, isDisclaimerAccepted)
        val isCompleted = isAnswerProvidedIfNeeded && isDisclaimerSatisfied
        val areUnsatisfiedQuestionRequirementsFulfilled = false
        return QuestionValidationState(isCompleted, areUnsatisfiedQuestionRequirementsFulfilled)
    }

    fun buildMatrixValidationState(
        pointSettings: SurveyPointMatrixSettings,
        answerItems: List<MicroSurveyPointMatrixAnswerItem>,
        isDisclaimerAccepted: Boolean,
    ): QuestionValidationState {
        // A mandatory matrix needs a selected column in every row, while an optional one passes
        // regardless. Example: three rows with one unanswered gives false when mandatory.
        val isColumnSelected = !pointSettings.mandatory || answerItems.all { it.selectedColumn != null }
        // Rows without a selection pass the comment check, so comments are only demanded on
        // answered rows.
        val isCommentProvidedIfNeeded = answerItems.all { isMatrixCommentSuccess(it, pointSettings) }
        val isDisclaimerSatisfied = isDisclaimerSatisfied(pointSettings.disclaimerSettings, isDisclaimerAccepted)
        val isCompleted = isColumnSelected && isCommentProvidedIfNeeded && isDisclaimerSatisfied
        // The second flag is the inverse of the column check, so it is true only for a mandatory
        // matrix with at least one unanswered row.
        val areUnsatisfiedQuestionRequirementsFulfilled = !isColumnSelected
        return QuestionValidationState(isCompleted, areUnsatisfiedQuestionRequirementsFulfilled)
    }

    private fun isMatrixCommentSuccess(
        matrixItem: MicroSurveyPointMatrixAnswerItem,
        pointSettings: SurveyPointMatrixSettings,
    ): Boolean {
        val selectedColumn = matrixItem.selectedColumn
        // The comment is read from the selected column rather than from the row item, and
        // isCommentMandatory is used here as a plain Boolean.
        return selectedColumn == null || !matrixItem.isCommentAvailable || selectedColumn.comment.isNotBlank() || !pointSettings.isCommentMandatory
    }

    fun buildNpsValidationState(
        pointSettings: SurveyNpsPointSettings,
        isAnswerProvided: Boolean,
        isCommentProvided: Boolean,
        isDisclaimerAccepted: Boolean,
    ): QuestionValidationState {
        val isAnswerProvidedIfNeeded = isAnswerProvided || !pointSettings.mandatory
        // A comment is demanded only when comments are enabled, a score was given and
        // isCommentMandatory is exactly true. Example: addComment true, answered, mandatory
        // comment and isCommentProvided false gives false, so the question is incomplete.
        val isCommentProvidedIfNeeded =
            isCommentProvided || !(pointSettings.addComment && isAnswerProvided && pointSettings.isCommentMandatory == true)
        val isDisclaimerSatisfied = isDisclaimerSatisfied(pointSettings.disclaimerSettings, isDisclaimerAccepted)
        val isCompleted = isAnswerProvidedIfNeeded && isCommentProvidedIfNeeded && isDisclaimerSatisfied
        // True for a mandatory NPS question that is not in the answered-with-comments-enabled
        // state, provided no disclaimer checkbox is visible.
        val areUnsatisfiedQuestionRequirementsFulfilled =
            pointSettings.mandatory && !(pointSettings.addComment && isAnswerProvided) &&
                    pointSettings.disclaimerSettings?.checkboxVisible != true
        return QuestionValidationState(isCompleted, areUnsatisfiedQuestionRequirementsFulfilled)
    }

    fun buildSmileyScaleValidationState(
        pointSettings: SurveyPointSmileyScaleSettings,
        isAddingCommentAvailable: Boolean,
        isAnswerProvided: Boolean,
        isCommentProvided: Boolean,
        isDisclaimerAccepted: Boolean,
    ): QuestionValidationState {
        val isAnswerProvidedIfNeeded = isAnswerProvided || !pointSettings.isMandatory
        // Comment availability comes from the caller rather than from the settings, and a comment
        // is only demanded once an answer is given.
        val isCommentProvidedIfNeeded =
            isCommentProvided || !(isAddingCommentAvailable && pointSettings.isCommentMandatory == true && isAnswerProvided)
        val isDisclaimerSatisfied = isDisclaimerSatisfied(pointSettings.disclaimerSettings, isDisclaimerAccepted)
        val isCompleted = isAnswerProvidedIfNeeded && isCommentProvidedIfNeeded && isDisclaimerSatisfied
        val areUnsatisfiedQuestionRequirementsFulfilled =
            pointSettings.isMandatory && !(isAddingCommentAvailable && isAnswerProvided) &&
                    pointSettings.disclaimerSettings?.checkboxVisible != true
        return QuestionValidationState(isCompleted, areUnsatisfiedQuestionRequirementsFulfilled)
    }

    /**
     * Applies the same logic as the smiley scale builder, but takes isAnswerProvided before
     * isAddingCommentAvailable, so positional callers must match this order.
     */
    fun buildRatingValidationState(
        pointSettings: SurveyPointRatingSettings,
        isAnswerProvided: Boolean,
        isAddingCommentAvailable: Boolean,
        isCommentProvided: Boolean,
        isDisclaimerAccepted: Boolean,
    ): QuestionValidationState {
        val isAnswerProvidedIfNeeded = isAnswerProvided || !pointSettings.isMandatory
        val isCommentProvidedIfNeeded =
            isCommentProvided || !(isAddingCommentAvailable && isAnswerProvided && pointSettings.isCommentMandatory == true)
        val isDisclaimerSatisfied = isDisclaimerSatisfied(pointSettings.disclaimerSettings, isDisclaimerAccepted)
        val isCompleted = isAnswerProvidedIfNeeded && isCommentProvidedIfNeeded && isDisclaimerSatisfied
        val areUnsatisfiedQuestionRequirementsFulfilled =
            pointSettings.isMandatory && !(isAddingCommentAvailable && isAnswerProvided) &&
                    pointSettings.disclaimerSettings?.checkboxVisible != true
        return QuestionValidationState(isCompleted, areUnsatisfiedQuestionRequirementsFulfilled)
    }

    fun buildDateValidationState(
        pointSettings: SurveyPointDateSettings,
        isCommentProvided: Boolean,
        isDisclaimerAccepted: Boolean,
    ): QuestionValidationState {
        // There is no answer check here: completion depends only on this comment rule and the
        // disclaimer, and the comment is required whenever comments are enabled and explicitly
        // mandatory, whether or not a date was picked.
        val isCommentProvidedIfNeeded =
            isCommentProvided || !(pointSettings.addComment && pointSettings.isCommentMandatory == true)
        val isDisclaimerSatisfied = isDisclaimerSatisfied(pointSettings.disclaimerSettings, isDisclaimerAccepted)
        val isCompleted = isCommentProvidedIfNeeded && isDisclaimerSatisfied
        val areUnsatisfiedQuestionRequirementsFulfilled = false
        return QuestionValidationState(isCompleted, areUnsatisfiedQuestionRequirementsFulfilled)
    }

    fun buildFormInitialValidationState(
        pointSettings: SurveyFormPointSettings,
        areRequiredFieldFilled: Boolean,
        isDisclaimerAccepted: Boolean,
    ): QuestionValidationState {
        // The caller reduces the form's fields to areRequiredFieldFilled, and the second flag
        // starts out false.
        val isDisclaimerSatisfied = isDisclaimerSatisfied(pointSettings.disclaimerSettings, isDisclaimerAccepted)
        val isInitialCompleted = areRequiredFieldFilled && isDisclaimerSatisfied
        val isInitialValidationGiven = false
        return QuestionValidationState(isInitialCompleted, isInitialValidationGiven)
    }

    fun isDisclaimerSatisfied(disclaimerSettings: DisclaimerSettings?, isAccepted: Boolean): Boolean {
        // Fails only for a visible, required checkbox that has not been accepted. Example: visible
        // true, required true, accepted false gives false; setting any one of these the other way
        // gives true.
        return disclaimerSettings == null ||
                isAccepted ||
                !disclaimerSettings.checkboxVisible ||
                !disclaimerSettings.checkboxRequired
    }
}

/*
 * Picks the survey point that follows a question by checking that question type's branching rules
 * against the respondent's answer. Each public method sorts its rules by `order`, returns the
 * `goTo` of the first rule its resolver accepts, and returns null when no rule matches or the list
 * is empty. The resolvers treat a missing condition or operator as a failed rule and do not throw.
 * The class holds no fields, so results depend only on the arguments, and matrix rules are checked
 * by the imported `isSatisfiedBy` extension.
 */
package com.talsano.surveys.components.surveyLogic

import com.talsano.surveys.entities.survey.surveyLogic.SurveyLogicOperator
import com.talsano.surveys.entities.survey.surveyLogic.date.SurveyLogicDateCondition
import com.talsano.surveys.entities.survey.surveyLogic.date.SurveyPointDateLogic
import com.talsano.surveys.entities.survey.surveyLogic.form.SurveyLogicFormCondition
import com.talsano.surveys.entities.survey.surveyLogic.form.SurveyLogicFormGroup
import com.talsano.surveys.entities.survey.surveyLogic.form.SurveyPointFormLogic
import com.talsano.surveys.entities.survey.surveyLogic.matrix.SurveyPointMatrixLogic
import com.talsano.surveys.entities.survey.surveyLogic.matrix.isSatisfiedBy
import com.talsano.surveys.entities.survey.surveyLogic.multiple.SurveyLogicMultipleCondition
import com.talsano.surveys.entities.survey.surveyLogic.multiple.SurveyPointMultipleLogic
import com.talsano.surveys.entities.survey.surveyLogic.range.SurveyLogicRangeCondition
import com.talsano.surveys.entities.survey.surveyLogic.range.SurveyPointRangeLogic
import com.talsano.surveys.entities.survey.surveyLogic.single.SurveyLogicSingleCondition
import com.talsano.surveys.entities.survey.surveyLogic.single.SurveyPointSingleLogic
import com.talsano.surveys.entities.survey.surveyLogic.text.SurveyLogicTextCondition
import com.talsano.surveys.entities.survey.surveyLogic.text.SurveyPointTextLogic

internal class SurveyLogicImpl : SurveyLogic {
    companion object {
        /**
         * Marker field id: a form group whose fields contain it passes its HAS_ANY_VALUE check for
         * any answers.
         */
        const val ANY_FIELD_ID = -1L
        const val ALL_ANSWER_CHOICES_ID = -1L
    }

    /**
     * `sortedBy` is stable, so rules with equal `order` keep their list order, and the first match
     * wins. Example: rules (order 2, goTo 10) and (order 1, goTo 20) both match, so the result is
     * 20.
     */
    override fun getTextQuestionNextPointId(answer: String?, logics: List<SurveyPointTextLogic>): Long? {
        return logics
            .sortedBy { it.order }
            .firstOrNull { resolveTextLogic(answer, it) }
            ?.goTo
    }

    private fun resolveTextLogic(answer: String?, surveyLogic: SurveyPointTextLogic): Boolean {
        // `?: return false` inside the `when` subject leaves the whole function, so a rule with no
        // condition never matches.
        return when (surveyLogic.condition ?: return false) {
            SurveyLogicTextCondition.ANSWER_CONTAINS ->
                when (surveyLogic.operator ?: return false) {
                    SurveyLogicOperator.OR -> {
                        val values = surveyLogic.values
                        if (values.isEmpty()) {
                            false
                        } else {
                            // The match ignores case and looks for substrings, and a null answer
                            // counts as no match. Example: answer "Head pain" with values ["PAIN",
                            // "fever"] gives true.
                            values.any { value -> answer?.lowercase()?.contains(value.lowercase()) ?: false }
                        }
                    }

                    SurveyLogicOperator.AND -> {
                        val values = surveyLogic.values
                        // With no values, AND passes because the condition holds for all zero
                        // values, while OR above fails.
                        if (values.isEmpty()) {
                            true
                        } else {
                            // `return false` here is a non-local return from the inline `all`, so
                            // a null answer fails the whole rule at once.
                            values.all { value -> answer?.lowercase()?.contains(value.lowercase()) ?: return false }
                        }
                    }
                }

            SurveyLogicTextCondition.ANSWER_DOES_NOT_CONTAIN ->
                when (surveyLogic.operator ?: return false) {
                    SurveyLogicOperator.OR -> {
                        val values = surveyLogic.values
                        if (values.isEmpty()) {
                            false
                        } else {
                            // For a null answer the comparison is `null == false`, which is false,
                            // so a null answer never satisfies this branch. Example: answer "abc"
                            // with values ["x", "a"] gives true because "x" is absent.
                            values.any { value -> answer?.lowercase()?.contains(value.lowercase()) == false }
                        }
                    }

                    SurveyLogicOperator.AND -> {
                        val values = surveyLogic.values
                        if (values.isEmpty()) {
                            true
                        } else {
                            // True only when none of the values occurs in the answer. A null
                            // answer returns false from the whole resolver.
                            values.all { value ->
                                !(answer?.lowercase()?.contains(value.lowercase())
                                    ?: return false)
                            }
                        }
                    }
                }

            // An answer of only whitespace counts as unanswered.
            SurveyLogicTextCondition.QUESTION_IS_ANSWERED ->
                answer != null && answer.isNotBlank()

            SurveyLogicTextCondition.QUESTION_IS_NOT_ANSWERED ->
                answer == null || answer.isBlank()

            // Matches even a null answer, so a rule with this condition catches everything that
            // reaches it in order.
            SurveyLogicTextCondition.HAS_ANY_VALUE -> true
        }
    }

    override fun getDateQuestionNextPointId(answer: String?, logics: List<SurveyPointDateLogic>): Long? {
        return logics
            .sortedBy { it.order }
            .firstOrNull { resolveDateLogic(answer, it) }
            ?.goTo
    }

    /**
     * Date answers are only checked for presence; their text is never parsed as a date.
     */
    private fun resolveDateLogic(answer: String?, surveyLogic: SurveyPointDateLogic): Boolean {
        return when (surveyLogic.condition ?: return false) {
            SurveyLogicDateCondition.QUESTION_IS_ANSWERED ->
                answer != null && answer.isNotBlank()

            SurveyLogicDateCondition.QUESTION_IS_NOT_ANSWERED ->
                answer == null || answer.isBlank()

            SurveyLogicDateCondition.HAS_ANY_VALUE -> true
        }
    }

    override fun getRangeQuestionNextPointId(answerId: Long?, logics: List<SurveyPointRangeLogic>): Long? {
        return logics
            .sortedBy { it.order }
            .firstOrNull { resolveRangeLogic(answerId, it) }
            ?.goTo
    }

    private fun resolveRangeLogic(answerId: Long?, surveyLogic: SurveyPointRangeLogic): Boolean {
        // With no answer, only a HAS_ANY_VALUE rule matches; a null condition also gives false
        // here.
        if (answerId == null)
            return surveyLogic.condition == SurveyLogicRangeCondition.HAS_ANY_VALUE

        return when (surveyLogic.condition ?: return false) {
            SurveyLogicRangeCondition.IS -> answerId in surveyLogic.values
            SurveyLogicRangeCondition.IS_NOT -> answerId !in surveyLogic.values
            SurveyLogicRangeCondition.IS_BETWEEN ->
                if (surveyLogic.values.size == 2)
                    // Kotlin ranges include both ends, and `values[0]` is the lower bound.
                    // Example: [3, 7] with answer 7 gives true, but [7, 3] is an empty range, so
                    // nothing matches.
                    answerId in surveyLogic.values[0]..surveyLogic.values[1]
                else false

            SurveyLogicRangeCondition.HAS_ANY_VALUE -> true
        }
    }

    override fun getSingleQuestionNextPointId(answerId: Long?, logics: List<SurveyPointSingleLogic>): Long? =
        logics
            .sortedBy { it.order }
            .firstOrNull { resolveSingleLogic(answerId, it) }
            ?.goTo

    private fun resolveSingleLogic(answerId: Long?, surveyLogic: SurveyPointSingleLogic): Boolean {
        // Same null handling as range questions: only HAS_ANY_VALUE accepts a missing choice.
        if (answerId == null)
            return surveyLogic.condition == SurveyLogicSingleCondition.HAS_ANY_VALUE

        return when (surveyLogic.condition ?: return false) {
            SurveyLogicSingleCondition.IS -> answerId in surveyLogic.values
            SurveyLogicSingleCondition.IS_NOT -> answerId !in surveyLogic.values
            SurveyLogicSingleCondition.HAS_ANY_VALUE -> true
        }
    }

    override fun getMultipleQuestionNextPointId(answersIds: List<Long>, logics: List<SurveyPointMultipleLogic>): Long? =
        logics
            .sortedBy { it.order }
            .firstOrNull { resolveMultipleLogic(answersIds, it) }
            ?.goTo

    private fun resolveMultipleLogic(answerIds: List<Long>, surveyLogic: SurveyPointMultipleLogic): Boolean {
        return when (surveyLogic.condition ?: return false) {
            // Sorting makes order irrelevant, but duplicates still count: [2, 1] equals [1, 2],
            // while [1, 1, 2] does not. An empty selection never matches.
            SurveyLogicMultipleCondition.IS_EXACTLY ->
                answerIds.isNotEmpty() && answerIds.sorted() == surveyLogic.values.sorted()

            // Needs at least one rule value; otherwise `containsAll` of an empty list would accept
            // any selection.
            SurveyLogicMultipleCondition.INCLUDES_ALL ->
                surveyLogic.values.isNotEmpty() && answerIds.containsAll(surveyLogic.values)

            SurveyLogicMultipleCondition.INCLUDES_ANY ->
                answerIds.isNotEmpty() && answerIds.any { surveyLogic.values.contains(it) }

            // True when the selection is non-empty and none of the selected ids is among the rule
            // values.
            SurveyLogicMultipleCondition.DOES_NOT_INCLUDE_ANY ->
                answerIds.isNotEmpty() && answerIds.none { surveyLogic.values.contains(it) }

            SurveyLogicMultipleCondition.HAS_ANY_VALUE -> true
        }
    }

    /**
     * Each answer pairs a form field id with its text, which may be null.
     */
    override fun getFormQuestionNextPointId(answers: List<Pair<Long, String?>>, logics: List<SurveyPointFormLogic>): Long? {
        return logics
            .sortedBy { it.order }
            .firstOrNull { resolveFormLogic(answers, it) }
            ?.goTo
    }

    private fun resolveFormLogic(answers: List<Pair<Long, String?>>, surveyLogic: SurveyPointFormLogic): Boolean {
        // Groups are combined by `logicOperator`. Unlike text AND, an empty group list fails under
        // both operators.
        return when (surveyLogic.logicOperator ?: return false) {
            SurveyLogicOperator.OR -> {
                val groups = surveyLogic.groups
                if (groups.isEmpty()) {
                    false
                } else {
                    groups.any { group -> resolveFormGroup(answers, group) }
                }
            }

            SurveyLogicOperator.AND -> {
                val groups = surveyLogic.groups

                if (groups.isEmpty()) {
                    false
                } else {
                    groups.all { group -> resolveFormGroup(answers, group) }
                }
            }
        }
    }

    /**
     * A group with no condition fails, and the condition picks which field check runs.
     */
    private fun resolveFormGroup(answers: List<Pair<Long, String?>>, group: SurveyLogicFormGroup): Boolean =
        when (group.condition ?: return false) {
            SurveyLogicFormCondition.IS_FILLED_IN ->
                resolveIsFilledInFormLogic(answers, group)

            SurveyLogicFormCondition.IS_NOT_FILLED_IN ->
                resolveIsNotFilledInFormLogic(answers, group)

            SurveyLogicFormCondition.HAS_ANY_VALUE ->
                resolveHasAnyValueFormLogic(answers, group)
        }

    private fun resolveIsFilledInFormLogic(answers: List<Pair<Long, String?>>, group: SurveyLogicFormGroup) =
        when (group.fieldOperator ?: return false) {
            SurveyLogicOperator.OR -> {
                val fields = group.fields
                if (fields.isEmpty()) {
                    false
                } else {
                    fields.any { field ->
                        val fieldValue = answers.find { it.first == field }?.second
                        fieldValue != null && fieldValue.isNotBlank()
                    }
                }
            }

            SurveyLogicOperator.AND -> {
                val fields = group.fields
                if (fields.isEmpty()) {
                    false
                } else {
                    fields.all { field ->
                        val fieldValue = answers.find { it.first == field }?.second
                        fieldValue != null && fieldValue.isNotBlank()
                    }
                }
            }
        }

    private fun resolveIsNotFilledInFormLogic(answers: List<Pair<Long, String?>>, group: SurveyLogicFormGroup) =
        when (group.fieldOperator ?: return false) {
            SurveyLogicOperator.OR -> {
                val fields = group.fields
                if (fields.isEmpty()) {
                    false
                } else {
                    fields.any { field ->
                        val fieldValue = answers.find { it.first == field }?.second
                        // A field counts as not filled only when it is present with blank text. An
                        // absent field or a null value does not count. Example: answers [(5, "
                        // ")] give true for field 5 and false for field 6.
                        fieldValue != null && fieldValue.isBlank()
                    }
                }
            }

            SurveyLogicOperator.AND -> {
                val fields = group.fields
                if (fields.isEmpty()) {
                    false
                } else {
                    fields.all { field ->
                        val fieldValue = answers.find { it.first == field }?.second
                        fieldValue != null && fieldValue.isBlank()
                    }
                }
            }
        }

    private fun resolveHasAnyValueFormLogic(answers: List<Pair<Long, String?>>, group: SurveyLogicFormGroup): Boolean {
        val fields = group.fields

        // A group listing ANY_FIELD_ID is satisfied regardless of the answers.
        if (fields.any { it == ANY_FIELD_ID })
            return true

        return when (group.fieldOperator ?: return false) {
            SurveyLogicOperator.OR -> {
                if (fields.isEmpty()) {
                    false
                } else {
                    // Only the presence of the field id in the answers matters; its value may be
                    // null or blank.
                    fields.any { field -> answers.any { it.first == field } }
                }
            }

            SurveyLogicOperator.AND -> {
                if (fields.isEmpty()) {
                    false
                } else {
                    fields.all { field -> answers.any { it.first == field } }
                }
            }
        }
    }

    /**
     * The answer map goes unchanged to `isSatisfiedBy`, and the lowest `order` among matching
     * rules decides the target, as for the other question types.
     */
    override fun getMatrixQuestionNextPointId(answer: Map<Long, Long>, logics: List<SurveyPointMatrixLogic>): Long? {
        return logics
            .sortedBy { it.order }
            .firstOrNull { it.isSatisfiedBy(answer) }
            ?.goTo
    }
}

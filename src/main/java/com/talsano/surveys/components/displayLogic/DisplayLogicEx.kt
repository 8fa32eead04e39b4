/*
 * Turns a survey point's entity-level display logic into a core QuestionSuggestion.
 * toQuestionSuggestion reads the settings of a supported point type and maps its operator. It
 * passes each display logic entry through the polymorphic toCoreLogic, which hands off to the
 * per-type converters in the sibling files. Those converters reuse toCoreOperator for their own
 * group operators.
 */
package com.talsano.surveys.components.displayLogic

import com.talsano.surveys.core.logic.core.AndOrOperator
import com.talsano.surveys.core.logic.display.DisplayLogic
import com.talsano.surveys.core.logic.display.models.QuestionSuggestion
import com.talsano.surveys.entities.survey.questions.SurveyPoint
import com.talsano.surveys.entities.survey.questions.cta.SurveyCtaSurveyPoint
import com.talsano.surveys.entities.survey.questions.form.SurveyFormSurveyPoint
import com.talsano.surveys.entities.survey.questions.nps.SurveyNpsSurveyPoint
import com.talsano.surveys.entities.survey.questions.question.SurveyQuestionSurveyPoint
import com.talsano.surveys.entities.survey.surveyLogic.SurveyLogicOperator
import com.talsano.surveys.entities.survey.surveyLogic.display.DateDisplayLogic
import com.talsano.surveys.entities.survey.surveyLogic.display.FormDisplayLogic
import com.talsano.surveys.entities.survey.surveyLogic.display.MatrixDisplayLogic
import com.talsano.surveys.entities.survey.surveyLogic.display.MultipleChoiceDisplayLogic
import com.talsano.surveys.entities.survey.surveyLogic.display.RangeDisplayLogic
import com.talsano.surveys.entities.survey.surveyLogic.display.SingleChoiceDisplayLogic
import com.talsano.surveys.entities.survey.surveyLogic.display.TextDisplayLogic

/**
 * Every converter in this package uses this mapping, both for the list-level operator and for the
 * group-level operators. Each value maps to the core value of the same name.
 */
fun SurveyLogicOperator.toCoreOperator() = when (this) {
    SurveyLogicOperator.AND -> AndOrOperator.AND
    SurveyLogicOperator.OR -> AndOrOperator.OR
}

/**
 * The when has no else branch, so the entity DisplayLogic must be a sealed type. In each branch
 * the smart cast makes the call resolve to the subtype's own toCoreLogic extension rather than to
 * this function again.
 */
fun com.talsano.surveys.entities.survey.surveyLogic.display.DisplayLogic.toCoreLogic(): DisplayLogic = when (this) {
    is TextDisplayLogic -> this.toCoreLogic()
    is DateDisplayLogic -> this.toCoreLogic()
    is RangeDisplayLogic -> this.toCoreLogic()
    is SingleChoiceDisplayLogic -> this.toCoreLogic()
    is MultipleChoiceDisplayLogic -> this.toCoreLogic()
    is MatrixDisplayLogic -> this.toCoreLogic()
    is FormDisplayLogic -> this.toCoreLogic()
}

/**
 * A null displayLogicOperator defaults to AND. A question point with null settings yields AND and
 * an empty display logic list. Only CTA, form, NPS and question points are accepted, and any other
 * SurveyPoint subtype throws IllegalArgumentException, so callers must filter or catch it.
 */
internal fun SurveyPoint.toQuestionSuggestion() = when (this) {
    is SurveyCtaSurveyPoint -> QuestionSuggestion(
        id = this.id,
        displayLogicOperator = this.ctaSettings.displayLogicOperator?.toCoreOperator()
            ?: AndOrOperator.AND,
        displayLogic = this.ctaSettings.displayLogic.map { it.toCoreLogic() },
    )

    is SurveyFormSurveyPoint -> QuestionSuggestion(
        id = this.id,
        displayLogicOperator = this.settings.displayLogicOperator?.toCoreOperator()
            ?: AndOrOperator.AND,
        displayLogic = this.settings.displayLogic.map { it.toCoreLogic() },
    )

    is SurveyNpsSurveyPoint -> QuestionSuggestion(
        id = this.id,
        displayLogicOperator = this.settings.displayLogicOperator?.toCoreOperator()
            ?: AndOrOperator.AND,
        displayLogic = this.settings.displayLogic.map { it.toCoreLogic() },
    )

    is SurveyQuestionSurveyPoint -> QuestionSuggestion(
        id = this.id,
        displayLogicOperator = this.settings?.displayLogicOperator?.toCoreOperator()
            ?: AndOrOperator.AND,
        displayLogic = this.settings?.displayLogic?.map { it.toCoreLogic() } ?: listOf(),
    )

    else -> throw IllegalArgumentException("Unsupported survey point")
}

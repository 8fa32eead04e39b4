/*
 * Wraps the answers given at a survey point together with an optional disclaimer flag. It always
 * holds at least one answer and compares by value.
 */
package com.talsano.surveys.presentation.base

import com.talsano.surveys.infrastructure.network.SurveyAnswer

class SurveyPointViewAnswer(
    answers: List<SurveyAnswer>,
    val disclaimerAccepted: Boolean?
) {

    constructor(
        answer: SurveyAnswer,
        disclaimerAccepted: Boolean?
    ) : this(listOf(answer), disclaimerAccepted)

    // An empty answer list is replaced by a single blank answer
    val answers: List<SurveyAnswer> = answers.ifEmpty { listOf(SurveyAnswer()) }

    /**
     * Instances are equal when their answer lists and disclaimer flags match. Because javaClass is
     * compared, a subclass instance never equals a base instance.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SurveyPointViewAnswer

        if (answers != other.answers) return false
        if (disclaimerAccepted != other.disclaimerAccepted) return false

        return true
    }

    override fun hashCode(): Int {
        var result = answers.hashCode()
        // Mixes in the flag with the usual 31 multiplier; a null flag adds 0.
        result = 31 * result + (disclaimerAccepted?.hashCode() ?: 0)
        return result
    }
}

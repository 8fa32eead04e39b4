/*
 * Models an answered question as one variant per kind, each keyed by pointId.
 */
package com.talsano.surveys.core.logic.display.models

/**
 * Being sealed, a when over these seven variants can be exhaustive.
 */
sealed class QuestionAnswered {

    abstract val pointId: Long

    data class Date(override val pointId: Long, val answer: String) : QuestionAnswered()
    data class Form(override val pointId: Long, val answers: List<FormAnswer>) : QuestionAnswered()
    data class Matrix(override val pointId: Long, val answers: List<MatrixAnswer>) : QuestionAnswered()
    data class Multiple(override val pointId: Long, val answersIds: List<Long>) : QuestionAnswered()
    /**
     * Range and Single allow a null id, so an answer may hold no chosen id.
     */
    data class Range(override val pointId: Long, val answerId: Long?) : QuestionAnswered()
    data class Single(override val pointId: Long, val answerId: Long?) : QuestionAnswered()
    data class Text(override val pointId: Long, val answer: String) : QuestionAnswered()

}

/*
 * Converts raw pairs and map entries into answer models; JvmName fixes the Java-facing class name.
 */
@file:JvmName("QuestionAnsweredKt")

package com.talsano.surveys.core.logic.display.models

internal fun Pair<Long, String>.toFormAnswer(): FormAnswer{
    return FormAnswer(first, second)
}

internal fun Map.Entry<Long, Long>.toMatrixAnswer(): MatrixAnswer{
    return MatrixAnswer(key, value)
}

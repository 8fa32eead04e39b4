/*
 * Substitute a default for null, empty or (in the blank variants) whitespace-only strings; the
 * nullable variant can return a null default.
 */
package com.talsano.surveys.utils.extensions

internal fun String?.ifNullOrEmpty(defaultValue: String): String =
    if (isNullOrEmpty()) defaultValue else this

internal fun String?.ifNullOrBlank(defaultValue: String): String =
    if (isNullOrBlank()) defaultValue else this

internal fun String?.ifNullOrBlankNullable(defaultValue: String?): String? =
    if (isNullOrBlank()) defaultValue else this

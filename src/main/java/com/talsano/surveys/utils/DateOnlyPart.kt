/*
 * Matches only at the start, using one precompiled pattern; month and day digits are not
 * range-checked, so 13 as a month still matches.
 */
package com.talsano.surveys.utils

private val DATE_ONLY_PART = Regex("^\\d{4}-\\d{2}-\\d{2}")

/**
 * The leading year-month-day ("2024-03-05") of an ISO date or date-time text; null when the text
 * is null or does not start with one.
 */
fun String?.getDateOnlyPart(): String? = this?.let { DATE_ONLY_PART.find(it)?.value }

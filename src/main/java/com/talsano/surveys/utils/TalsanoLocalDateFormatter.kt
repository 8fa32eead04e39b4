/*
 * Turns a TalsanoLocalDate into text: zero-padded year, month and day parts, a long
 * locale-dependent date for content descriptions, and a fixed US-locale yyyy-MM-dd string for the
 * respondent API. Both full-date formats go through the date's Calendar millis.
 */
package com.talsano.surveys.utils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

object TalsanoLocalDateFormatter {
    private const val RESPONDENT_API_DATE_FORMAT = "yyyy-MM-dd"

    fun formatYear(date: TalsanoLocalDate) = date.year.toString()

    /**
     * Month 3 becomes "03"; values with two or more digits are left unchanged.
     */
    fun formatMonth(date: TalsanoLocalDate) = date.month.toString().padStart(length = 2, padChar = '0')

    fun formatDay(date: TalsanoLocalDate) = date.day.toString().padStart(length = 2, padChar = '0')

    fun formatAsContentDescription(date: TalsanoLocalDate): String {
        val calendar = date.toCalendar()
        val timeMillis = calendar.timeInMillis
        val dateFormat = DateFormat.getDateInstance(DateFormat.LONG)
        return dateFormat.format(timeMillis)
    }

    fun formatAsRespondentDate(date: TalsanoLocalDate): String {
        val calendar = date.toCalendar()
        val timeMillis = calendar.timeInMillis
        val dateFormat = SimpleDateFormat(RESPONDENT_API_DATE_FORMAT, Locale.US)
        return dateFormat.format(timeMillis)
    }
}

/*
 * Holds a start and an end date as strings, built only from a list of exactly two ISO date values.
 */
package com.talsano.surveys.utils

class StringDateRange private constructor(
    val start: String,
    val end: String,
) {
    companion object {
        /**
         * Returns null unless the list has exactly two entries and both yield a date part.
         */
        fun fromIsoDates(dates: List<String?>): StringDateRange? {
            if (dates.size != 2) {
                return null
            }
            val startDate = dates[0].getDateOnlyPart() ?: return null
            val endDate = dates[1].getDateOnlyPart() ?: return null
            return StringDateRange(startDate, endDate)
        }
    }

    /**
     * Uses inclusive string comparison, which follows date order only when all values share one
     * fixed-width form such as yyyy-MM-dd.
     */
    fun contains(date: String): Boolean {
        return date <= end && date >= start
    }
}

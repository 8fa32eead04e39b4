/*
 * Declares conversion of an ISO date-time string to milliseconds, or null.
 */
package com.talsano.surveys.core.converters

interface DateTimeConverter {
    fun fromIsoStringToMillis(dateTimeIso: String): Long?
}

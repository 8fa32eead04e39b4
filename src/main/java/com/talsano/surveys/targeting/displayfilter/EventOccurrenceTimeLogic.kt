/*
 * Checks a trigger's first-occurrence and last-occurrence time conditions. The reference time is
 * the history's first or last occurrence, falling back to the event's own invoke time. The shared
 * helper then either compares the gap from that reference to the invoke time against a period, or
 * tests whether the reference date falls inside a date range.
 */
package com.talsano.surveys.targeting.displayfilter

import com.talsano.surveys.entities.survey.EventTriggerOccurrenceTimeOperator
import com.talsano.surveys.entities.survey.EventTriggerOccurrenceTimeSettings
import com.talsano.surveys.entities.survey.EventTriggerSettings
import com.talsano.surveys.targeting.ActiveEvent
import com.talsano.surveys.utils.StringDateRange
import com.talsano.surveys.utils.getDateOnlyPart
import com.talsano.surveys.utils.toIsoString
import java.util.Date

internal fun EventTriggerSettings.isFirstOccurrenceTimeSatisfied(activeEvent: ActiveEvent): Boolean {
    val firstOccurrenceRestrictions = firstOccurrence ?: return true
    // Without history the reference is the invoke time itself, so the gap is zero. For example,
    // "at most 1 hour" passes, while "at least 1 hour" fails unless the period is zero or less.
    val firstEventOccurrenceMs = activeEvent.history?.firstOccurrenceMs ?: activeEvent.invokeTimeMs
    return firstOccurrenceRestrictions.isSatisfiedBy(activeEvent, firstEventOccurrenceMs)
}

internal fun EventTriggerSettings.isLastOccurrenceTimeSatisfied(activeEvent: ActiveEvent): Boolean {
    val lastOccurrenceRestrictions = lastOccurrence ?: return true
    val lastEventOccurrenceMs = activeEvent.history?.lastOccurrenceMs ?: activeEvent.invokeTimeMs
    return lastOccurrenceRestrictions.isSatisfiedBy(activeEvent, lastEventOccurrenceMs)
}

private fun EventTriggerOccurrenceTimeSettings.isSatisfiedBy(
    activeEvent: ActiveEvent,
    referenceEventTimeMs: Long,
): Boolean {
    val occurrencePeriodMs = this.periodMs
    val occurrenceDateRange = StringDateRange.fromIsoDates(dates)
    val referenceEventDate = Date(referenceEventTimeMs)
    // The ISO string goes through getDateOnlyPart before the range test. A null result makes both
    // range operators fail.
    val referenceEventDateString = referenceEventDate.toIsoString().getDateOnlyPart()
    val currentDateMs = activeEvent.invokeTimeMs
    val activeEventDiffMs = currentDateMs - referenceEventTimeMs

    return when (operator) {
        EventTriggerOccurrenceTimeOperator.IS_GREATER_THAN_OR_EQUAL -> {
            // A missing period makes both period operators fail.
            occurrencePeriodMs?.let { activeEventDiffMs >= it } ?: false
        }
        EventTriggerOccurrenceTimeOperator.IS_LESS_THAN_OR_EQUAL -> {
            occurrencePeriodMs?.let { activeEventDiffMs <= it } ?: false
        }
        EventTriggerOccurrenceTimeOperator.IS_BETWEEN -> {
            referenceEventDateString != null && occurrenceDateRange?.contains(referenceEventDateString) ?: false
        }
        EventTriggerOccurrenceTimeOperator.IS_NOT_BETWEEN -> {
            referenceEventDateString != null && occurrenceDateRange?.contains(referenceEventDateString)?.not() ?: false
        }
    }
}

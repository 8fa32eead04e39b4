/*
 * Decides whether a survey may show based on events. It gathers the current event, the postponed
 * event and the survey's delayed events, and passes when any of them matches any trigger by name,
 * properties, occurrence count, first and last occurrence time, and delay. canScheduleDelayFor
 * checks only name and properties, and only for triggers that have a delay.
 */
package com.talsano.surveys.targeting.displayfilter

import com.talsano.surveys.entities.survey.EventTrigger
import com.talsano.surveys.targeting.ActiveEvent
import com.talsano.surveys.targeting.provider.ActiveEventProvider
import com.talsano.surveys.targeting.provider.DelayedEventProvider
import com.talsano.surveys.utils.TimestampProvider

internal class EventDisplayFilter(
    val surveyId: String,
    val eventTriggers: List<EventTrigger>,
    private val activeEventProvider: ActiveEventProvider,
    private val delayedEventProvider: DelayedEventProvider,
    private val timestampProvider: TimestampProvider
) : DisplayFilter {

    override fun isSatisfied(): Boolean {
        // With no triggers the survey is not gated by events, so it passes.
        if (eventTriggers.isEmpty()) {
            return true
        }
        val eventsToValidate: List<ActiveEvent> = getEventsToValidate()
        // Triggers exist but there is no event to test against them, so the filter fails.
        if (eventsToValidate.isEmpty()) {
            return false
        }
        eventsToValidate.forEach { activeEvent ->
            val isSatisfied = eventTriggers.any { eventTrigger ->
                eventTrigger.isSatisfiedBy(activeEvent)
            }
            if (isSatisfied) {
                return true
            }
        }

        return false
    }


    private fun getEventsToValidate(): List<ActiveEvent> {
        val currentEvent: ActiveEvent? = activeEventProvider.provideActiveEvent()
        val postponedEvent: ActiveEvent? = activeEventProvider.providePostponedEvent()
        val delayedEvents: List<ActiveEvent> = delayedEventProvider.provideDelayedEventsForSurvey(surveyId)

        return listOfNotNull(currentEvent) +
                listOfNotNull(postponedEvent) +
                delayedEvents
    }

    private fun EventTrigger.isSatisfiedBy(
        activeEvent: ActiveEvent
    ): Boolean =
        isNameSatisfiedBy(activeEvent) &&
                arePropertiesSatisfiedBy(activeEvent) &&
                areSettingsSatisfiedBy(activeEvent)

    /**
     * Each check tests only its own setting and passes when that setting is absent. The delay is
     * measured against the clock read on each call.
     */
    private fun EventTrigger.areSettingsSatisfiedBy(activeEvent: ActiveEvent): Boolean =
        settings.isOccurrenceCountSatisfied(getTotalOccurrences(activeEvent)) &&
                settings.isFirstOccurrenceTimeSatisfied(activeEvent) &&
                settings.isLastOccurrenceTimeSatisfied(activeEvent) &&
                settings.isDelaySatisfiedBy(activeEvent, timestampProvider.currentTimeMillis())

    // Past occurrences plus the current one
    private fun getTotalOccurrences(activeEvent: ActiveEvent): Long =
        (activeEvent.history?.occurrenceCount ?: 0L) + 1L

    /**
     * Unlike isSatisfied, this skips the occurrence count, occurrence time and delay checks. It is
     * true when any trigger that has a delay matches the event's name and properties.
     */
    fun canScheduleDelayFor(activeEvent: ActiveEvent): Boolean =
        eventTriggers.any {
            it.settings.delay != null &&
                    it.isNameSatisfiedBy(activeEvent) &&
                    it.arePropertiesSatisfiedBy(activeEvent)
        }
}

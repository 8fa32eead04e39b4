/*
 * Helpers for delay targeting: one decides whether a delayed event's wait has run out, the other
 * builds delay triggers from a display filter.
 */
@file:JvmName("EventDelayTargetingKt")

package com.talsano.surveys.targeting

import com.talsano.surveys.entities.survey.EventTrigger
import com.talsano.surveys.targeting.displayfilter.EventDisplayFilter

internal fun DelayedEvent.isElapsed(currentTimeMs: Long): Boolean {
    val timePassedSinceEvent = currentTimeMs - activeEvent.invokeTimeMs
    val remainingDelay = expectedDelayMs - timePassedSinceEvent
    // Zero counts as elapsed: with expectedDelayMs 2000, invoked at 1000 and checked at 3000, the
    // remainder is 0.
    return remainingDelay <= 0
}

/**
 * Event triggers without a delay setting yield no trigger, and each built one carries this
 * filter's surveyId.
 */
fun EventDisplayFilter.createEventDelayTriggers(): List<EventDelayTrigger> =
    eventTriggers.mapNotNull { eventTrigger: EventTrigger ->
        eventTrigger.settings.delay?.let { delay ->
            EventDelayTrigger(
                eventName = eventTrigger.name,
                surveyId = surveyId,
                delayMs = delay
            )
        }
    }

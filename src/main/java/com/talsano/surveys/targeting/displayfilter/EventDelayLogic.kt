/*
 * Tells whether a trigger's delay has elapsed since the event's invoke time, and passes with no
 * delay. For example, a delay of 5000 with 6000 elapsed passes.
 */
package com.talsano.surveys.targeting.displayfilter

import com.talsano.surveys.entities.survey.EventTriggerSettings
import com.talsano.surveys.targeting.ActiveEvent

internal fun EventTriggerSettings.isDelaySatisfiedBy(
    activeEvent: ActiveEvent,
    currentTimeMs: Long
): Boolean {
    val delayMs: Long = delay ?: return true
    val invokeTimeMs: Long = activeEvent.invokeTimeMs
    return delayMs - (currentTimeMs - invokeTimeMs) <= 0
}

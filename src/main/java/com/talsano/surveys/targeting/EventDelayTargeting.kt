/*
 * Contract for delay-based targeting: set up triggers, schedule a delay per active event, prune
 * outdated events, and signal through onDelayElapsed.
 */
package com.talsano.surveys.targeting

import com.talsano.surveys.targeting.provider.DelayedEventProvider

internal interface EventDelayTargeting : DelayedEventProvider {
    var onDelayElapsed: () -> Unit

    fun setupDelayTriggers(triggers: List<EventDelayTrigger>)

    fun scheduleDelayFor(activeEvent: ActiveEvent)

    fun removeOutdatedEvents()

    fun clear()
}

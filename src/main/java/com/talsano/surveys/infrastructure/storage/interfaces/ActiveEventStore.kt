/*
 * Extends the active event provider with separate operations for saving an event as active or as
 * postponed.
 */
package com.talsano.surveys.infrastructure.storage.interfaces

import com.talsano.surveys.targeting.ActiveEvent
import com.talsano.surveys.targeting.provider.ActiveEventProvider

interface ActiveEventStore : ActiveEventProvider {
    fun saveActiveEvent(event: ActiveEvent)
    fun savePostponedEvent(event: ActiveEvent)
}

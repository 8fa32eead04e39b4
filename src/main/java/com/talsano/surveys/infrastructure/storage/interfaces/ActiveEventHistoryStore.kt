/*
 * Declares storage that saves history for an active event and finds it by event name, or null.
 */
package com.talsano.surveys.infrastructure.storage.interfaces

import com.talsano.surveys.entities.models.ActiveEventHistory
import com.talsano.surveys.targeting.ActiveEvent

interface ActiveEventHistoryStore {
    fun findMatchingHistory(eventName: String): ActiveEventHistory?
    fun saveHistoryFor(activeEvent: ActiveEvent)
}

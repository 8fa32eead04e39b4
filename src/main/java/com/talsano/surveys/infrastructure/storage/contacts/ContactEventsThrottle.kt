/*
 * Declares a throttle for invoke-event actions, with a callback for throttled events and a
 * suspending wait for the next flush.
 */
package com.talsano.surveys.infrastructure.storage.contacts

import com.talsano.surveys.entities.models.ContactAction

interface ContactEventsThrottle {
    fun enqueue(action: ContactAction.InvokeEvent)
    var onEventThrottled: (ContactAction.InvokeEvent) -> Unit
    suspend fun awaitNextFlush()
}

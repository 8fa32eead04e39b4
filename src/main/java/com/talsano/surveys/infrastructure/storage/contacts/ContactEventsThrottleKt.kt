/*
 * Adds a ContactStore extension that, in one update, flags every stored invoke-event action as
 * scheduled.
 */
@file:JvmName("ContactEventsThrottleKt")

package com.talsano.surveys.infrastructure.storage.contacts

import com.talsano.surveys.entities.models.ContactAction

private const val THROTTLE_DELAY_MS = 3000L

internal fun ContactStore.markEventsAsScheduled() {
    updateContactActions { actions ->
        actions.map { action ->
            if (action is ContactAction.InvokeEvent) {
                // Other action kinds pass through unchanged, and list order is preserved.
                action.copy(isScheduled = true)
            } else {
                action
            }
        }
    }
}

/*
 * Throttles invoke-event actions by writing each one into the contact store, merging it into the
 * newest unscheduled event when possible. The first enqueue opens a fixed 3000 ms window; later
 * enqueues only update the store and do not extend it. When the window ends, every unscheduled
 * event is marked scheduled and passed to onEventThrottled. The store object is the lock guarding
 * flushJob, throttleInProgress and store updates.
 */
package com.talsano.surveys.infrastructure.storage.contacts

import com.talsano.surveys.entities.models.ContactAction
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TalsanoContactEventsThrottle(
    private val contactStore: ContactStore,
    dispatcher: CoroutineDispatcher,
) : ContactEventsThrottle {

    /**
     * The default drops flushed events, so set this before the first window ends.
     */
    override var onEventThrottled: (ContactAction.InvokeEvent) -> Unit = {}

    /**
     * With a SupervisorJob, a failing flush does not cancel the scope for later flushes.
     */
    private val coroutineScope = CoroutineScope(dispatcher + SupervisorJob())
    private var flushJob: Job? = null
    private var throttleInProgress: Boolean = false

    override fun enqueue(action: ContactAction.InvokeEvent) {
        synchronized(contactStore) {
            contactStore.updateContactActions { contactActions ->
                contactActions.mergeOrAppend(action)
            }
            if (!throttleInProgress) {
                throttleInProgress = true
                scheduleFlush()
            }
        }
    }

    private fun List<ContactAction>.mergeOrAppend(action: ContactAction.InvokeEvent): List<ContactAction> {
        // Only the newest unscheduled event can absorb the new one. Scheduled events, which were
        // already delivered, are never altered.
        val mergedWith = getUnscheduledEvents(this).lastOrNull()
            ?.takeIf { canBeMergedWith(it, action) }

        return if (mergedWith != null) {
            map {
                if (it == mergedWith) mergedWith.mergeWith(action) else it
            }
        } else {
            this + action
        }
    }

    private fun scheduleFlush() {
        // Cancels any earlier job so that at most one flush is pending.
        flushJob.let { job -> job?.cancel() }

        flushJob = coroutineScope.launch {
            delay(3000L)
            onFlushDelayElapsed()
        }
    }

    private fun onFlushDelayElapsed() {
        val scheduled = synchronized(contactStore) {
            val unscheduled = getUnscheduledEvents(contactStore.loadContactActions())
            // Marking happens under the lock, so an enqueue that races this flush opens a new
            // window instead of merging into events being delivered.
            contactStore.markEventsAsScheduled()
            throttleInProgress = false
            unscheduled.map { it.copy(isScheduled = true) }
        }
        for (action in scheduled) {
            // Delivery happens outside the lock, so a slow callback does not block enqueue.
            onEventThrottled.invoke(action)
        }
    }

    override suspend fun awaitNextFlush() {
        // Returns at once if no flush was ever scheduled; a finished job joins immediately.
        val job = synchronized(contactStore) { flushJob } ?: return
        job.join()
    }

    private fun getUnscheduledEvents(events: List<ContactAction>): List<ContactAction.InvokeEvent> =
        events.filterIsInstance<ContactAction.InvokeEvent>().filter { !it.isScheduled }

    /** Returns whether the first event can be merged with the second. */
    private fun canBeMergedWith(
        left: ContactAction.InvokeEvent,
        right: ContactAction.InvokeEvent
    ): Boolean {
        // For example, 60 events plus 40 can merge (total 100), but 60 plus 41 is appended as a
        // separate action.
        return left.userId == right.userId
                && left.userKey == right.userKey
                && left.respondentUuid == right.respondentUuid
                && left.events.size + right.events.size <= 100
    }

    /** Merges the [other] event into this one, returning the result. */
    private fun ContactAction.InvokeEvent.mergeWith(other: ContactAction.InvokeEvent): ContactAction.InvokeEvent {
        // Keeps this event's identity and scheduled flag, and appends other's events after its
        // own.
        return ContactAction.InvokeEvent(
            userId = this.userId,
            userKey = this.userKey,
            respondentUuid = this.respondentUuid,
            events = this.events + other.events,
            isScheduled = this.isScheduled,
        )
    }
}

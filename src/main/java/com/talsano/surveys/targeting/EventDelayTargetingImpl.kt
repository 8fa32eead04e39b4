/*
 * Keeps a list of delayed events per survey and calls onDelayElapsed each time one of their
 * pending delays runs out. setupDelayTriggers installs the triggers and resets tracked events when
 * the trigger set changes. scheduleDelayFor records an incoming event against matching triggers
 * and restarts a single coroutine that waits through all remaining delays in ascending order.
 * provideDelayedEventsForSurvey reads the tracked events, removeOutdatedEvents prunes elapsed
 * ones, and clear drops everything.
 */
package com.talsano.surveys.targeting

import com.talsano.surveys.helpers.Logger
import com.talsano.surveys.utils.TimestampProvider
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EventDelayTargetingImpl(
    private val timestampProvider: TimestampProvider,
    private val logger: Logger,
    mainDispatcher: CoroutineDispatcher
) : EventDelayTargeting {
    private var delayJob: Job? = null
    private val coroutineScope = CoroutineScope(mainDispatcher)
    private var delayTriggers = listOf<EventDelayTrigger>()
    private var delayedEvents = listOf<DelayedEvent>()
    override var onDelayElapsed: () -> Unit = {}

    override fun setupDelayTriggers(triggers: List<EventDelayTrigger>) {
        // Comparing as sets means a reordered or duplicated list counts as unchanged, so the
        // running job and tracked events survive.
        if (delayTriggers.toSet() == triggers.toSet()) return

        delayJob?.cancel()
        delayTriggers = triggers
        delayedEvents = emptyList()
    }

    override fun scheduleDelayFor(activeEvent: ActiveEvent) {
        // The new job re-waits every remaining delay, so the old one is cancelled to avoid firing
        // callbacks twice.
        delayJob?.cancel()

        // Tracked entries with the same event name take the new history but keep their own
        // invokeTimeMs, and fresh entries are appended for each matching trigger.
        delayedEvents = delayedEvents
            .withUpdatedHistoryOf(activeEvent) + activeEvent.createDelayedEventsFor()

        val allRemainingDelays = delayedEvents.getAllRemainingDelaysFor()
        delayJob = coroutineScope.launch {
            scheduleDelays(allRemainingDelays)
        }
    }

    private fun List<DelayedEvent>.withUpdatedHistoryOf(activeEvent: ActiveEvent) =
        map {
            if (it.activeEvent.name == activeEvent.name) {
                it.copy(
                    activeEvent = it.activeEvent.copy(history = activeEvent.history)
                )
            } else {
                it
            }
        }

    private fun ActiveEvent.createDelayedEventsFor() =
        delayTriggers
            .filter { it.eventName == this.name }
            .map { DelayedEvent(this, it.surveyId, it.delayMs) }

    private fun List<DelayedEvent>.getAllRemainingDelaysFor(): Set<Long> =
        mapNotNull {
            val timePassedSinceEvent = timestampProvider.currentTimeMillis() - it.activeEvent.invokeTimeMs
            // For example, 5000 ms expected and 3000 ms passed leaves 2000; non-positive results
            // are dropped, and the set merges equal delays into one callback.
            val remainingDelay = it.expectedDelayMs - timePassedSinceEvent
            if (remainingDelay > 0) {
                remainingDelay
            } else {
                null
            }
        }.toSet()

    private suspend fun scheduleDelays(delays: Set<Long>) {
        var totalDelay = 0L
        val sortedDelays = delays.sorted()

        sortedDelays.forEach { delay ->
            val delayDiff = delay - totalDelay
            logger.log("Scheduling event delay: $delayDiff ms")
            delay(delayDiff)
            logger.log("Event delay elapsed")
            onDelayElapsed()

            totalDelay += delayDiff
        }
    }

    override fun provideDelayedEventsForSurvey(surveyId: String): List<ActiveEvent> =
        delayedEvents.filter { it.surveyId == surveyId }.map { it.activeEvent }

    override fun removeOutdatedEvents() {
        val currentTimestamp = timestampProvider.currentTimeMillis()
        delayedEvents =
            delayedEvents.filterNot { it.isElapsed(currentTimestamp) }
    }

    override fun clear() {
        delayJob?.cancel()
        delayTriggers = listOf()
        delayedEvents = listOf()
    }
}

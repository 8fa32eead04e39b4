/*
 * Schedules callbacks for when configured screen delay triggers expire on the currently active
 * screens, plus a fixed orientation delay. setupDelayTriggers stores the triggers.
 * updateActiveScreens cancels the previous screen job, works out each matching screen's remaining
 * delay from its creation time, and launches one coroutine that calls back once per distinct
 * remaining delay, shortest first. The orientation delay runs in its own job, and clear cancels
 * both jobs and drops the triggers.
 */
package com.talsano.surveys.targeting

import com.talsano.surveys.helpers.Logger
import com.talsano.surveys.targeting.displayfilter.ScreenDisplayFilter
import com.talsano.surveys.utils.TimestampProvider
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val MILLIS_IN_SECOND = 1000L

private const val SCREEN_ORIENTATION_CHALLENGE_DELAY_MS = 3000L

internal class ScreenDelayTargeting(
    private val timestampProvider: TimestampProvider,
    private val logger: Logger,
    mainDispatcher: CoroutineDispatcher
) {
    private var activeScreenDelayJob: Job? = null
    private var screenOrientationDelayJob: Job? = null

    private val coroutineScope = CoroutineScope(mainDispatcher)

    private var screenTriggers: Set<ScreenDelayTrigger> = emptySet()

    fun setupDelayTriggers(triggers: Set<ScreenDelayTrigger>) {
        screenTriggers = triggers
        // Replacing the triggers cancels any pending screen delays; they restart only on the next
        // updateActiveScreens call.
        activeScreenDelayJob?.cancel()
    }

    fun updateActiveScreens(
        activeScreens: Set<ActiveScreen>,
        onDelayElapsed: () -> Unit
    ) {
        activeScreenDelayJob?.cancel()
        // Remaining times are computed here, before the launch, so they use the current timestamp.
        val remainingDelays = getAllRemainingDelaysFor(activeScreens)
        activeScreenDelayJob = coroutineScope.launch {
            scheduleScreenDelays(remainingDelays, onDelayElapsed)
        }
    }

    private fun getAllRemainingDelaysFor(activeScreens: Set<ActiveScreen>): Set<Long> {
        // Being a set, screens with equal remaining delays trigger the callback only once.
        val remainingDelays = mutableSetOf<Long>()
        for (activeScreen in activeScreens) {
            // Only the first trigger whose screen name matches counts; screens without a trigger
            // add nothing.
            findMatchingTriggerFor(activeScreen)?.let { screenDelayTrigger ->
                if (screenDelayTrigger.delayInSeconds > 0) {
                    val delayInMillis =
                        screenDelayTrigger.delayInSeconds * MILLIS_IN_SECOND
                    val elapsedTime = timestampProvider.currentTimeMillis() - activeScreen.timeOfCreationMs
                    // For example, a 5 s trigger on a screen created 2000 ms ago leaves 3000 ms; a
                    // screen already past its delay is dropped.
                    val remainingDelay = delayInMillis - elapsedTime
                    if (remainingDelay > 0) {
                        remainingDelays.add(remainingDelay)
                    }
                }
            }
        }
        return remainingDelays
    }

    private fun findMatchingTriggerFor(
        activeScreen: ActiveScreen
    ): ScreenDelayTrigger? {
        return screenTriggers.firstOrNull { trigger ->
            trigger.screenName == activeScreen.screenName
        }
    }

    // Delays are awaited in ascending order, each one as the increment over the previous.
    private suspend fun scheduleScreenDelays(
        remainingDelays: Set<Long>,
        onDelayElapsed: () -> Unit
    ) {
        var previousDelay = 0L
        // For example, delays {3000, 1000} wait 1000 ms and then 2000 ms, calling onDelayElapsed
        // after each wait.
        remainingDelays.sorted().forEach { delay ->
            val delayDiff = delay - previousDelay
            logger.log("Scheduling screen delay: $delayDiff ms")
            delay(delayDiff)
            logger.log("Delay elapsed")
            onDelayElapsed()
            previousDelay = delay
        }
    }

    fun scheduleScreenOrientationDelay(onDelayElapsed: () -> Unit) {
        // Only one orientation delay is pending at a time; a new call restarts the 3000 ms wait.
        screenOrientationDelayJob?.cancel()
        screenOrientationDelayJob = coroutineScope.launch {
            delay(SCREEN_ORIENTATION_CHALLENGE_DELAY_MS)
            onDelayElapsed()
        }
    }

    fun clear() {
        activeScreenDelayJob?.cancel()
        screenOrientationDelayJob?.cancel()
        screenTriggers = emptySet()
    }
}

/**
 * Builds one trigger per screen in the filter, all sharing the filter's delayInSeconds.
 */
internal fun ScreenDisplayFilter.createScreenDelayTriggers(): List<ScreenDelayTrigger> {
    return screens.map { screenName ->
        ScreenDelayTrigger(
            screenName = screenName,
            delayInSeconds = delayInSeconds
        )
    }
}

/*
 * Runs a repeating countdown that counts only foreground time and calls onTimePassed each time
 * RECHALLENGE_INTERVAL_MS of it has passed. The observer registered in init sends FOREGROUND and
 * BACKGROUND events to handlers. On background, the handler cancels the coroutine job and stores
 * the unspent remainder. On foreground, it relaunches the job with that remainder. Lifecycle
 * events affect the timer only between start and clear.
 */
package com.talsano.surveys.targeting

import com.talsano.surveys.helpers.Logger
import com.talsano.surveys.utils.AppLifecycleProvider
import com.talsano.surveys.utils.AppLifecycleState
import com.talsano.surveys.utils.TimestampProvider
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.max

internal class TalsanoTimeIntervalTargeting(
    private val timestampProvider: TimestampProvider,
    appLifecycleProvider: AppLifecycleProvider,
    private val logger: Logger,
    mainDispatcher: CoroutineDispatcher,
) : TimeIntervalTargeting {

    /**
     * Called from the coroutine launched on mainDispatcher; the default does nothing, so it should
     * be assigned before start.
     */
    override var onTimePassed: () -> Unit = {}

    /**
     * Set by start and cleared by clear; while it is false, both lifecycle handlers only update
     * isInForeground, so events never revive a cleared timer.
     */
    private var started = false
    private var intervalJob: Job? = null

    private val coroutineScope = CoroutineScope(mainDispatcher)

    /**
     * Time left before the next onTimePassed call; shrinks with foreground time only and resets to
     * a full interval after each firing, on start and on clear.
     */
    private var remainingDelayMs: Long = RECHALLENGE_INTERVAL_MS
    /**
     * Stamped at the beginning of each delay so that onAppBackground can subtract the time already
     * waited.
     */
    private var lastDelayStartTimeMs: Long = 0L
    /**
     * Read only to log how long the app stayed in background.
     */
    private var backgroundStartTimeMs: Long = 0L
    /**
     * Read once at construction; after that, only the lifecycle handlers update it.
     */
    private var isInForeground: Boolean =
        appLifecycleProvider.getCurrentState() == AppLifecycleState.FOREGROUND


    init {
        appLifecycleProvider.observeLifecycleChanges().addObserver { lifecycleState ->
            when (lifecycleState) {
                AppLifecycleState.FOREGROUND -> onAppForeground()
                AppLifecycleState.BACKGROUND -> onAppBackground()
                else -> {}
            }
        }
    }

    private fun onAppForeground() {
        // Guarded by the stored flag so a repeated FOREGROUND event does not restart a running
        // timer.
        if (!isInForeground && started) {
            // Time spent in background is not counted: the countdown resumes with the remainder
            // left when the app went to background.
            val timeInBackground = timestampProvider.currentTimeMillis() - backgroundStartTimeMs

            logger.log("App returned to foreground. Time in background: ${timeInBackground}ms, remaining delay: ${remainingDelayMs}ms")
            startTimer()
        }
        isInForeground = true
    }

    private fun onAppBackground() {
        if (isInForeground && started) {
            // Example: remaining 60000 ms, background 15000 ms after the delay began gives 45000
            // ms left; if the wait overran the remainder, max clamps it to 0 and the resumed timer
            // fires at once.
            val timeRunning = timestampProvider.currentTimeMillis() - lastDelayStartTimeMs

            remainingDelayMs = max(0L, remainingDelayMs - timeRunning)
            backgroundStartTimeMs = timestampProvider.currentTimeMillis()
            logger.log("App went to background. Pausing timer, remaining delay: ${remainingDelayMs}ms")
            // Cancels the suspended delay, so onTimePassed is not called while in background.
            intervalJob?.cancel()
        }

        isInForeground = false
    }

    override fun start() {
        started = true
        // Drops any remainder left from an earlier paused run, so each start waits a full
        // interval.
        remainingDelayMs = RECHALLENGE_INTERVAL_MS

        if (isInForeground) {
            startTimer()
        } else {
            logger.log("Timer started but app is in background. Will resume when app returns to foreground.")
        }
    }

    private fun startTimer() {
        // Cancelling the previous job keeps a single loop running when start and a foreground
        // event both launch one.
        intervalJob?.cancel()
        intervalJob = coroutineScope.launch {
            while (isActive) {
                lastDelayStartTimeMs = timestampProvider.currentTimeMillis()
                delay(remainingDelayMs)
                logger.log("Time interval targeting triggered")
                onTimePassed()
                // Only the first wait after a resume can be shorter; every later iteration waits a
                // full interval.
                remainingDelayMs = RECHALLENGE_INTERVAL_MS
            }
        }
    }

    override fun clear() {
        started = false
        intervalJob?.cancel()
        remainingDelayMs = RECHALLENGE_INTERVAL_MS
    }

    companion object {
        const val RECHALLENGE_INTERVAL_MS = 60_000L
    }
}

/*
 * Keeps an ordered list of tasks and runs it in a background coroutine, retrying after failures
 * with delays from the backoff strategy. Public calls only post operations to a channel, and one
 * coroutine applies them in order, editing the list under the mutex and posting run triggers. A
 * second coroutine consumes those triggers and runs a snapshot of the list. Clear replaces that
 * second coroutine with a fresh one.
 */
package com.talsano.surveys.core.queue

import kotlin.coroutines.coroutineContext
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield

/**
 * Saves a queue of tasks and performs them one after another.
 */
public class TalsanoTaskScheduler @JvmOverloads constructor(
    private val backoffStrategy: BackoffStrategy = BackoffStrategy.DEFAULT,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : TaskScheduler {

    /**
     * Handling these on one coroutine keeps list edits and restarts in the order they were posted.
     */
    sealed interface QueueOperation {
        data class Add(val tasks: List<QueueTask>) : QueueOperation
        data object Clear : QueueOperation
        data object Retry : QueueOperation
    }

    /**
     * Only a change from false to true posts a retry, so tasks held back while disabled resume.
     */
    override var isEnabled: Boolean by Delegates.observable(true) { _, oldValue, newValue ->
        if (!oldValue && newValue) {
            queueOperations.trySend(QueueOperation.Retry)
        }
    }

    override var onLogMessage: (String) -> Unit = {}

    /**
     * Passed to the backoff strategy; reset by a full run, by disabling mid-run, or by clear.
     */
    private var consecutiveFailures: Int = 0

    /**
     * Kotlinx treats Int.MAX_VALUE capacity as unlimited, so trySend from non-suspending callers
     * never fails for lack of room.
     */
    private val queueOperations = Channel<QueueOperation>(Int.MAX_VALUE)

    // capacity of 1 ensures at most one pending run trigger exists at a time;
    // DROP_OLDEST avoids suspension when the channel is temporarily full
    private val runTriggers = Channel<Unit>(1, BufferOverflow.DROP_OLDEST)

    private val mutex = Mutex()
    private var tasks = listOf<QueueTask>()

    private val coroutineScope = CoroutineScope(dispatcher + SupervisorJob())
    /**
     * Held so cleanup can cancel the run loop, even while it waits in a backoff delay.
     */
    private var tasksExecutionJob: Job? = null

    init {
        initialize()
    }

    private fun initialize() {
        observeQueueOperations()
        observeRunTriggers()
    }

    private fun observeQueueOperations() {
        coroutineScope.launch {
            for (operation in queueOperations) {
                when (operation) {
                    is QueueOperation.Add -> {
                        addTasks(operation.tasks)
                        runTriggers.trySend(Unit)
                    }

                    is QueueOperation.Retry -> {
                        runTriggers.trySend(Unit)
                    }

                    QueueOperation.Clear -> {
                        // Runs inline, so operations posted after Clear wait until the new run
                        // loop has started.
                        cleanup()
                    }
                }
            }
        }
    }

    private fun observeRunTriggers() {
        tasksExecutionJob = coroutineScope.launch {
            for (trigger in runTriggers) {
                runCurrentTasks()
            }
        }
    }

    override fun schedule(tasks: List<QueueTask>) {
        queueOperations.trySend(QueueOperation.Add(tasks))
    }

    private suspend fun runCurrentTasks() {
        if (!isEnabled) {
            log("TaskScheduler: disabled, skipping execution")
            return
        }

        log("TaskScheduler: running tasks")

        // Snapshot: tasks added during this run wait for the next trigger, which the Add handler
        // has already buffered.
        val currentTasks = mutex.withLock { tasks }
        var failed = false

        for (task in currentTasks) {
            if (!isEnabled) {
                consecutiveFailures = 0
                return
            }
            val succeeded = runSafely(task)
            if (!succeeded) {
                failed = true
                // For tasks A, B, C where B returns false, A is removed, B and C stay queued, and
                // the count goes from 0 to 1.
                break
            }
            removeTask(task)
            yield()
        }

        if (!failed) {
            consecutiveFailures = 0
            return
        }

        consecutiveFailures++
        applyBackoffStrategy()
    }

    /**
     * Runs the task and returns its result.
     * A task that throws is logged and treated as done.
     */
    private suspend fun runSafely(task: QueueTask): Boolean {
        return try {
            task.run()
        } catch (e: Exception) {
            // Rethrows if this coroutine was cancelled, so a clear is not swallowed as a task
            // exception.
            coroutineContext.ensureActive()
            log("TaskScheduler: exception when executing task - ${e.message ?: ""}")
            true
        }
    }

    private suspend fun applyBackoffStrategy() {
        val delayMillis = backoffStrategy.getDelayMillis(consecutiveFailures)
        // A negative delay stops retrying, and the tasks stay queued until the next schedule or
        // re-enable.
        if (delayMillis < 0) return

        log("TaskScheduler: applying backoff delay of $delayMillis ms after $consecutiveFailures failure(s)")
        if (delayMillis > 0) {
            delay(delayMillis)
        }
        // Retries go through the operation channel, keeping them in order with any pending clear.
        queueOperations.trySend(QueueOperation.Retry)
    }

    override fun clear() {
        queueOperations.trySend(QueueOperation.Clear)
    }

    private suspend fun cleanup() {
        tasksExecutionJob?.cancelAndJoin()
        clearTasks()
        consecutiveFailures = 0
        observeRunTriggers()
    }

    private suspend fun addTasks(tasks: List<QueueTask>) {
        mutex.withLock {
            this.tasks = this.tasks + tasks
        }
    }

    private suspend fun removeTask(task: QueueTask) {
        mutex.withLock {
            // Removes only the first element equal to task.
            tasks = tasks - task
        }
    }

    private suspend fun clearTasks() {
        mutex.withLock {
            tasks = listOf()
        }
    }

    private fun log(message: String) {
        onLogMessage.invoke(message)
    }
}

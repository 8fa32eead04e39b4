/*
 * Reports connection start and end events through a ConnectionEventsReporter built from the
 * injected sources. Each report runs as a coroutine on the given scope, and its outcome comes back
 * as a Bolts Task. Only the latest start report is kept in reportingJob, and a new start, stopVpn
 * or cancelReport cancels it. End reports are launched without being tracked.
 */
package unified.vpn.sdk

import com.anchorfree.bolts.Task
import com.anchorfree.bolts.TaskCompletionSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ServiceReporter(
    private val stateHolder: StateHolder,
    private val serviceCredentials: ServiceCredentials,
    reportingExceptionHandler: ReportingExceptionHandler,
    networkFullProbe: NetworkFullProbe,
    networkTypeSource: NetworkTypeSource,
    connectionStatusSource: ConnectionEventsReporter.ConnectionStatusSource,
    private val scope: CoroutineScope
) {

    /**
     * Volatile so each cancel call sees the job most recently assigned by reportConnectionStart.
     */
    @Volatile
    private var reportingJob: Job? = null
    private val connectionEventsReporter: ConnectionEventsReporter = ConnectionEventsReporter(
        networkFullProbe,
        connectionStatusSource,
        networkTypeSource,
        reportingExceptionHandler
    )

    private suspend fun reportingParams(
        credentialsRequest: VpnCredentialsRequest,
        trackingData: Map<String, String>
    ): Map<String, String> {
        // Credential params go in first, so a key also present in trackingData ends up with the
        // trackingData value.
        val params = mutableMapOf<String, String>()
        params.putAll(serviceCredentials.getReportingParams(credentialsRequest))
        params.putAll(trackingData)
        return params
    }

    fun reportConnectionStart(
        config: ConnectionReportingConfig,
        credentialsRequest: VpnCredentialsRequest,
        reason: String,
        startVpnTask: Task<*>?,
        credentials: CredentialsResponse?
    ): Task<EventConnectionStart> {
        // Cancels the previous start report before replacing it; a cancellation that surfaces as
        // an exception reaches that job's catch and fails its task.
        reportingJob?.cancel()
        val completionSource = TaskCompletionSource<EventConnectionStart>()
        // UNDISPATCHED runs the body on the caller's thread up to its first suspension, so the job
        // has started before the task is returned.
        reportingJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                // Gathering the reporting data must finish even if the job gets cancelled
                val reportingInfo = withContext(NonCancellable) {
                    var trackingData: Map<String, String>
                    var domainMap: Map<String, String>
                    // Without a credentials response, only request-derived params are reported and
                    // the domain map stays empty.
                    if (credentials == null) {
                        trackingData = reportingParams(credentialsRequest, emptyMap())
                        domainMap = emptyMap()
                    } else {
                        trackingData = reportingParams(credentialsRequest, credentials.trackingData)
                        domainMap = credentials.domainMap
                    }
                    ReportingInfo(
                        trackingData = trackingData,
                        domainMap = domainMap,
                        exception = startVpnTask?.error
                    )
                }

                val event = connectionEventsReporter.reportConnectionStart(
                    reason,
                    config,
                    stateHolder.connectionAttemptId,
                    reportingInfo.trackingData,
                    reportingInfo.exception,
                    reportingInfo.domainMap
                )
                completionSource.setResult(event)
            } catch (thr: Throwable) {
                // Catching Throwable also catches CancellationException, so a cancelled job still
                // completes its task, with whatever VpnException.cast returns.
                completionSource.setError(VpnException.cast(thr))
            }
        }
        return completionSource.task
    }

    fun stopVpn() {
        try {
            // Any Throwable raised while cancelling is swallowed, so stopVpn does not throw from
            // here.
            reportingJob?.cancel()
        } catch (thr: Throwable) {
        }
    }

    fun reportConnectionEnd(
        connected: Boolean,
        eventConnectionStart: EventConnectionStart?,
        reason: String,
        e: Exception?
    ): Task<EventConnectionEnd> {
        val completionSource = TaskCompletionSource<EventConnectionEnd>()
        // Never connected gives a failed task with a bare RuntimeException; connected but without
        // a start event gives a null result and reports nothing.
        if (connected) {
            if (eventConnectionStart != null) {
                // This job is not stored in reportingJob, so stopVpn and cancelReport leave end
                // reports running.
                scope.launch {
                    try {
                        val event = connectionEventsReporter.reportConnectionEnd(
                            eventConnectionStart,
                            reason,
                            stateHolder.trafficStats,
                            e
                        )
                        completionSource.setResult(event)
                    } catch (thr: Exception) {
                        completionSource.setError(thr)
                    }
                }
            } else {
                completionSource.setResult(null)
            }
        } else {
            completionSource.setError(RuntimeException())
        }
        return completionSource.task
    }

    fun cancelReport() {
        // Same cancellation as stopVpn, but without the catch around it.
        reportingJob?.cancel()
    }
}

/*
 * Listens on the event bus and, when the VPN reaches CONNECTED with analytics enabled, runs a
 * delayed connection test against the first known server and reports it. Construction registers
 * with the bus and builds the tracking delegate, and each ConfigUpdatedEvent rebuilds it; the
 * mutex guards every read and write of that delegate. The test takes client and server details
 * from the session credentials and asks InternalTestFrequency whether this location and server
 * pair is due. It then sends a "perf" report through ucrTracker with a callback that forwards the
 * event to the delegate, and stamps the pair as tested.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.text.TextUtils
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class InternalReporting(
    private val configSource: UnifiedSdkConfigSource,
    private val delegateFactory: TelemetryDelegateFactory,
    private val latencyCalculator: LatencyCalculator,
    private val ucrTracker: UcrTracker,
    private val testFrequency: InternalTestFrequency,
    private val gson: Gson,
    eventBus: EventBus,
    private val sessionProvider: SessionProvider,
    private val scope: CoroutineScope
) : BusListener {

    /**
     * test() launches a new job only when this is null or inactive, so CONNECTED events that
     * overlap a running test do not start a second one.
     */
    private var testFuture: Job? = null

    /**
     * Written by configure() and read by trackOnDelegate(), both under the mutex; while it is
     * still null, events are skipped.
     */
    @Volatile
    private var internalDelegate: SdkTrackerDelegate? = null
    private val mutex = Mutex()

    init {
        eventBus.register(this)
        scope.launch {
            configure()
        }
    }

    private fun trackOnDelegate(eventName: String, bundle: Bundle) {
        scope.launch {
            val delegate: SdkTrackerDelegate?

            mutex.withLock {
                delegate = internalDelegate;
            }

            if (delegate != null) {
                LOGGER.verbose("Has delegate. Insert")
                delegate.track(eventName, bundle)
            } else {
                LOGGER.verbose("No tracking delegate. Skip")
            }
        }
    }

    fun test(
        transport: String,
        sessionId: String,
        location: String,
        credentials: PartnerApiCredentials?,
        connectionStatus: ConnectionStatus,
        clientInfo: ClientInfo
    ) {
        if (testFuture?.isActive != true) {
            testFuture = scope.launch {
                // A second test() call during this 2000 ms wait is ignored, because the job is
                // still active.
                delay(2000)
                val serverIp = getFirstServerIp(connectionStatus, credentials)
                // When the pair was tested in the last 24 hours, or its stored time cannot be
                // read, nothing below runs, including the latency measurement.
                if (testFrequency.needTest(location, serverIp)) {
                    val clientIp = getClientIp(credentials)
                    val clientCountry = getClientCountry(credentials)
                    val destCountry = getDestCountry(credentials)
                    val latency = latencyCalculator.calculate(serverIp)
                    val event: ConnectionTestEvent = ConnectionTestEvent.Builder()
                        .setTransport(transport)
                        .setSessionId(sessionId)
                        .setClientIp(clientIp)
                        .setClientCountry(clientCountry)
                        .setDestCountry(destCountry)
                        .setServerIp(serverIp)
                        .setLat(latency)
                        .setOptimal(location.isEmpty())
                        .setTestName("node_ping")
                        .setClientInfo(clientInfo)
                        .setCountryCode(location)
                        .setCredentials(gson.toJson(credentials))
                        .build()
                    reportTestComplete(location, serverIp, event)
                }
            }

        }
    }

    /**
     * Falls back to AndroidExtensions.getPublicIP() when credentials are null or carry an empty
     * client IP.
     */
    private fun getClientIp(credentials: PartnerApiCredentials?): String {
        val clientIp: String = credentials?.clientIp ?: ""
        return if (TextUtils.isEmpty(clientIp)) {
            AndroidExtensions.getPublicIP()
        } else {
            clientIp
        }
    }

    private fun getClientCountry(credentials: PartnerApiCredentials?): String {
        return credentials?.userCountry ?: ""
    }

    private fun getDestCountry(credentials: PartnerApiCredentials?): String {
        return credentials?.servers?.firstOrNull()?.country ?: ""
    }

    /**
     * Prefers the IP of the first successful connection entry, then the address of the first
     * credential server, and otherwise returns an empty string, which is still passed to needTest
     * and the latency calculator.
     */
    private fun getFirstServerIp(
        connectionStatus: ConnectionStatus,
        credentials: PartnerApiCredentials?
    ): String {
        connectionStatus.successInfo.firstOrNull()?.let { return it.ip }

        credentials?.servers?.firstOrNull()?.let { return it.address }

        return ""
    }

    private fun reportTestComplete(
        countryCode: String,
        ip: String,
        event: ConnectionTestEvent
    ) {
        val bundle = Bundle()
        bundle.putString("internal_extra_action", "node_ping")
        bundle.putString("internal_extra_data", gson.toJson(event))
        // The lambda sends the event's bundle to the internal delegate as "node_ping"; ucrTracker
        // decides whether and when it runs.
        ucrTracker.track(
            "perf",
            bundle,
            TRACKER_KEY
        ) { trackOnDelegate("node_ping", event.toBundle()) }
        // Stamps the current time right after handing off to ucrTracker, which restarts the
        // 24-hour window for this location and IP.
        testFrequency.testCompleted(countryCode, ip)
    }

    override fun onReceiveEvent(event: Any) {
        if (event is VpnStateEvent) {
            scope.launch {
                reportOnVpnStateChanged(event)
            }
        }  else if (event is ConfigUpdatedEvent) {
            scope.launch {
                configure()
            }
        }
    }

    private suspend fun configure() {
        val delegateParams = configSource.internalTrackerDelegate();

        mutex.withLock {
            internalDelegate = delegateFactory.createDelegate(delegateParams)
        }
    }

    private suspend fun reportOnVpnStateChanged(stateEvent: VpnStateEvent) {
        // Only a CONNECTED state can trigger a test.
        if (VpnState.CONNECTED != stateEvent.vpnState) {
            return
        }

        if (configSource.isAnalyticsEnabled()) {
            val sessionInfo = sessionProvider.provide()
            test(
                sessionInfo.connectionStatus.protocol,
                sessionInfo.connectionStatus.sessionId,
                sessionInfo.sessionConfig.location,
                sessionInfo.credentials,
                sessionInfo.connectionStatus,
                sessionInfo.clientInfo
            )
        }
    }

    /**
     * Supplies the protocol, session id, location, credentials and client info that
     * reportOnVpnStateChanged passes into test().
     */
    interface SessionProvider {
        suspend fun provide(): SessionInfo
    }

    companion object {
        private val LOGGER = Logger.create("Telemetry")
        const val TRACKER_KEY = "internal"
    }

}

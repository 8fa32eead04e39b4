/*
 * Forwards each traffic update to an event bus and to a list of traffic listeners. The bus post
 * runs on the caller's thread. Listener delivery is launched as a coroutine in the given scope and
 * runs under the shared mutex, so it never overlaps other work holding that same lock.
 */
package unified.vpn.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CompositeTrafficListener(
    private val scope: CoroutineScope,
    private val mutex: Mutex,
    private val trafficListeners: List<TrafficListener>,
    private val eventBus: EventBus,
    private val logger: Logger
) : TrafficListener {

    override fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) {
        logger.debug("onTrafficUpdate tx: %d rx: %d", bytesTx, bytesRx)

        eventBus.post(
            VpnTrafficEvent(
                rxDelta = bytesRx,
                txDelta = bytesTx
            )
        )
        // onTrafficUpdate returns before any listener runs. A listener that throws is logged, and
        // the listeners after it still get the update.
        scope.launch {
            mutex.withLock {
                trafficListeners.forEach {
                    try {
                        it.onTrafficUpdate(bytesTx, bytesRx)
                    } catch (th: Throwable) {
                        logger.error(th)
                    }
                }
            }
        }
    }

}

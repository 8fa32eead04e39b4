/*
 * Reports a VPN state change to an event bus, then to a list of state listeners. The bus post is
 * synchronous and carries only the state, not the error. Listener delivery is launched in the
 * given scope under the shared mutex, so deliveries never overlap work holding that lock.
 */
package unified.vpn.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CompositeVpnListener(
    private val scope: CoroutineScope,
    private val mutex: Mutex,
    private val vpnStateListeners: List<VpnStateListener>,
    private val eventBus: EventBus,
    private val logger: Logger
) : RemoteVpnStateListener {

    override fun vpnStateChanged(state: VpnState, ex: Throwable?) {
        logger.debug("Vpn state changed to %s with exception %s", state, ex)
        eventBus.post(
            VpnStateEvent(state)
        )
        scope.launch {
            mutex.withLock {
                // Each listener has its own try, so a throwing listener does not stop delivery to
                // the listeners after it.
                vpnStateListeners.forEach {
                    try {
                        // If an error came with the state, each listener first gets vpnError with
                        // the error cast by VpnException.cast, then vpnStateChanged; without an
                        // error, only vpnStateChanged is called.
                        ex?.let { safeThrowable ->
                            it.vpnError(VpnException.cast(safeThrowable))
                        }
                        it.vpnStateChanged(state)
                    } catch (th: Throwable) {
                        logger.error(th)
                    }
                }
            }
        }
    }

}

/*
 * Passes each VPN call payload to a list of callbacks. It is declared as a typed callback for
 * Parcelable. Delivery is launched in the given scope and runs under the shared mutex, so it is
 * serialized with other users of that lock.
 */
package unified.vpn.sdk

import android.os.Parcelable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CompositeVpnCallListener(
    private val scope: CoroutineScope,
    private val mutex: Mutex,
    private val vpnCallbacks: List<VpnCallback<Parcelable>>,
    private val logger: Logger
) : TypedVpnCallback<Parcelable>(Parcelable::class.java) {

    override fun onVpnCall(parcelable: Parcelable) {
        logger.debug("onVpnCall %s", parcelable.toString())
        // Each callback has its own try, so a failing callback is logged and the next one still
        // gets the payload.
        scope.launch {
            mutex.withLock {
                vpnCallbacks.forEach {
                    try {
                        it.onVpnCall(parcelable)
                    } catch (th: Throwable) {
                        logger.error(th)
                    }
                }
            }
        }
    }

}

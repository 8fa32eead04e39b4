/*
 * Receives broadcast intents and, when the dependency locator supplies an EventBus, hands each
 * intent to it on an IO coroutine so onReceive returns without waiting for handling.
 */
package unified.vpn.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EventsBroadcast : BroadcastReceiver() {

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    override fun onReceive(context: Context, intent: Intent) {
        val eventBus = DepsLocator.instance()
            .optional(EventBus::class.java)

        // Without a bus the intent is dropped unhandled.
        if (eventBus == null) {
            return
        }

        scope.launch {
            eventBus.handleEvent(intent)
        }
    }
}

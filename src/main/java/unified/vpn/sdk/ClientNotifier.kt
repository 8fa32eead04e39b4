/*
 * Fans VPN events out to listeners registered from other processes: state changes, traffic
 * counters, server messages and generic data calls. Each kind of listener has its own
 * RemoteCallbackList, and each broadcast runs beginBroadcast, calls every item and then
 * finishBroadcast. New state and traffic listeners get the current value from stateHolder as soon
 * as they register. A RemoteException from one listener is logged and skipped, so the rest still
 * get the event.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.Parcelable
import android.os.RemoteCallbackList
import android.os.RemoteException

class ClientNotifier(
    private val logger: Logger,
    private val stateHolder: StateHolder
) {

    /**
     * Each RemoteCallbackList matches callbacks by their binder, so registering the same listener
     * twice keeps one entry, and callbacks from a dead process are dropped.
     */
    private val trafficListeners = RemoteCallbackList<IRemoteTrafficListener>()

    private val stateListeners = RemoteCallbackList<IRemoteVpnStateListener>()

    private val messageListeners = RemoteCallbackList<IRemoteServerMessageListener>()

    private val callbackListeners = RemoteCallbackList<IRemoteVpnDataCallback>()



    /**
     * Registers first, then pushes the current state with no exception, so a new listener need not
     * wait for the next change; if that first call fails, the listener stays registered.
     */
    fun listenVpnState(stateListener: IRemoteVpnStateListener) {
        stateListeners.register(stateListener)
        try {
            stateListener.vpnStateChanged(stateHolder.state, null)
        } catch (remainingException: RemoteException) {
            logger.error(remainingException)
        }

    }

    /**
     * Sends the counters last saved by onTrafficUpdate right away.
     */
    fun listenTraffic(trafficListener: IRemoteTrafficListener) {
        trafficListeners.register(trafficListener)
        try {
            val trafficStats = stateHolder.trafficStats
            trafficListener.onTrafficUpdate(trafficStats.bytesTx, trafficStats.bytesRx)
        } catch (remainingException: RemoteException) {
            logger.error(remainingException)
        }

    }

    /**
     * Message and data-call listeners get no initial value; they only see events sent after they
     * register.
     */
    fun listenMessages(messageListener: IRemoteServerMessageListener) {
        messageListeners.register(messageListener)
    }

    fun listenVpnCallback(vpnCallback: IRemoteVpnDataCallback) {
        callbackListeners.register(vpnCallback)
    }

    fun removeVpnStateListener(stateListener: IRemoteVpnStateListener) {
        stateListeners.unregister(stateListener)
    }

    fun removeTrafficListener(trafficListener: IRemoteTrafficListener) {
        trafficListeners.unregister(trafficListener)
    }

    fun removeMessageListener(messageListener: IRemoteServerMessageListener) {
        messageListeners.unregister(messageListener)
    }

    fun removeVpnCallback(vpnCallback: IRemoteVpnDataCallback) {
        callbackListeners.unregister(vpnCallback)
    }

    @Synchronized
    fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) {
        stateHolder.updateTraffic(bytesTx, bytesRx)
        val count = trafficListeners.beginBroadcast()
        for (index in 0 until count) {
            try {
                trafficListeners.getBroadcastItem(index).onTrafficUpdate(bytesTx, bytesRx)
            } catch (remainingException: RemoteException) {
                logger.error(remainingException)
            }

        }
        trafficListeners.finishBroadcast()
    }

    @Synchronized
    fun onServerMessage(message: String) {
        val count = messageListeners.beginBroadcast()
        for (index in 0 until count) {
            try {
                messageListeners.getBroadcastItem(index).onServerMessage(message)
            } catch (e: RemoteException) {
                logger.error(e)
            }

        }
        messageListeners.finishBroadcast()
    }

    /**
     * The state is not saved here; listenVpnState reads stateHolder.state instead. A non-null
     * exception is wrapped in a new ExceptionContainer for each listener, and null passes as null.
     */
    @Synchronized
    fun notifyStateChanged(
        state: VpnState,
        handledException: VpnException?
    ) {
        val count = stateListeners.beginBroadcast()
        for (index in 0 until count) {
            try {
                stateListeners.getBroadcastItem(index)
                    .vpnStateChanged(state, handledException?.let { ExceptionContainer(it) })
            } catch (remainingException: RemoteException) {
                logger.error(remainingException)
            }

        }
        stateListeners.finishBroadcast()
    }

    /**
     * The argument goes into one Bundle under the key "arg", and that same Bundle is given to
     * every listener.
     */
    fun onVpnCall(argument: Parcelable) {
        val bundle = Bundle()
        bundle.putParcelable("arg", argument)
        val count = callbackListeners.beginBroadcast()
        for (index in 0 until count) {
            try {
                callbackListeners.getBroadcastItem(index).onVpnCall(bundle)
            } catch (e: RemoteException) {
                logger.error(e)
            }

        }
        callbackListeners.finishBroadcast()
    }

}

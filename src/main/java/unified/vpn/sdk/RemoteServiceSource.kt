/*
 * Keeps an Android bound-service connection alive and gives callers the binder mapped to T. One
 * MutableStateFlow holds the state: null means unbound, Result.success(null) means a bindService
 * call is pending, and a success holding a value means connected. A collector started at
 * construction rebinds whenever the state turns null, and the ServiceConnection callbacks move the
 * state between these values and run the connect and disconnect actions. bind suspends until a
 * connected value exists, while the getIf/doIf helpers read the current value without waiting.
 */
package unified.vpn.sdk

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex

class RemoteServiceSource<T> private constructor(
    private val context: Context,
    private val mapper: RemoteServiceMapper<T>,
    private val actionOnConnect: T.() -> Unit,
    private val actionOnDisconnect: T.() -> Unit,
) {
    private val logger: Logger = Logger.create("RemoteServiceSource")
    private val scope = CoroutineScope(Dispatchers.IO)
    private val extras = Bundle()
    private val mutex = Mutex()
    /**
     * Stays true until the first onServiceConnected and is sent to the service as the "initial"
     * extra, so every bind after the first connection carries false.
     */
    private var initial: Boolean = true
    private val serviceConnection: MutableStateFlow<Result<T?>?> =
        MutableStateFlow(null)
    private val connectionObj = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            initial = false
            logger.verbose("onServiceConnected for $this")
            val mapped = mapper.map(service)
            // The retry loop replaces whatever state is there, pending or null, with the mapped
            // service.
            var old: Result<T?>?
            do {
                old = serviceConnection.value
            } while (!serviceConnection.compareAndSet(old, Result.success(mapped)))
            // Run through doIfServiceAvailable, so an exception from actionOnConnect is logged,
            // not thrown.
            doIfServiceAvailable(actionOnConnect)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            logger.verbose("onServiceDisconnected for $this")
            var v: Result<T?>?
            do {
                v = serviceConnection.value
            } while (!serviceConnection.compareAndSet(v, null))
            // A pending state holds no service, so actionOnDisconnect runs only if a connected
            // service was replaced.
            v?.getOrNull()?.let {
                actionOnDisconnect(it)
            }
        }

        override fun onBindingDied(name: ComponentName?) {
            logger.verbose("onBindingDied for $this")
            super.onBindingDied(name)
            // Setting null here, as in onServiceDisconnected, makes the init collector unbind and
            // bind again.
            var v: Result<T?>?
            do {
                v = serviceConnection.value
            } while (!serviceConnection.compareAndSet(v, null))
            v?.getOrNull()?.let {
                actionOnDisconnect(it)
            }
        }
    }


    init {
        scope.launch {
            // collectLatest cancels a running retry loop when the state changes, for example when
            // a connection arrives during the delay.
            serviceConnection.collectLatest {
                if (it != null) {
                    return@collectLatest
                }
                // Unbinding a connection that was never bound throws, as on the very first pass,
                // so the failure is swallowed.
                runCatching {
                    context.unbindService(connectionObj)
                }
                val intent = Intent(context, mapper.getService())
                intent.putExtras(
                    Bundle().apply {
                        // Extras are copied on each pass, so extras merged by bind reach the
                        // service only on binds started after that call.
                        putAll(extras)
                        putBoolean("initial", initial)
                    }
                )
                while (isActive) {
                    val res = context.bindService(
                        intent,
                        connectionObj,
                        Context.BIND_AUTO_CREATE
                    )
                    if (res) {
                        // Binding is pending: a non-null state without a service stops re-binding
                        var old: Result<T?>?
                        do {
                            old = serviceConnection.value
                        } while (!serviceConnection.compareAndSet(old, Result.success(null)))
                        break
                    } else {
                        // bindService returned false, so retry every 2000 ms until a bind is
                        // accepted or the scope is cancelled.
                        delay(2000)
                    }
                }
            }
        }
    }


    /**
     * The mutex lets one caller at a time merge extras and wait; an already connected service is
     * returned at once.
     */
    suspend fun bind(startExtras: Bundle = Bundle.EMPTY): Result<T> {
        mutex.lock()
        try {
            extras.putAll(startExtras)
            serviceConnection.value?.getOrNull()?.let {
                return Result.success(it)
            }
            return Result.success(
                suspendCancellableCoroutine {
                    scope.launch {
                        serviceConnection.collectLatest { t: Result<T?>? ->
                            val service = t?.getOrNull() ?: return@collectLatest
                            // The isActive check stops a second connected emission from resuming
                            // the continuation again after it has already resumed.
                            if (it.isActive) {
                                it.resume(service)
                            }
                        }
                    }
                }
            )
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Returns defaultValue when no service is connected, when function throws, or when function
     * returns null.
     */
    fun <K> getIfServiceAvailable(defaultValue: K, function: (T) -> K): K {
        return runCatching {
            serviceConnection.value?.getOrNull()?.let(function)
        }.onFailure { err ->
            logger.error(err, "getIfServiceAvailable")
        }.getOrNull() ?: defaultValue
    }

    /**
     * Does nothing when no service is connected; failures from action are only logged.
     */
    fun doIfServiceAvailable(action: (T) -> Unit) {
        runCatching {
            serviceConnection.value?.getOrNull()?.let(action)
        }.onFailure { err ->
            logger.error(err, "doIfServiceAvailable")
        }
    }

    class Builder<T>(
        private val context: Context,
        private val mapper: RemoteServiceMapper<T>
    ) {
        /**
         * Both actions default to no-ops, so building without setting them is allowed.
         */
        private var actionOnDisconnect: T.() -> Unit = {}
        private var actionOnConnect: T.() -> Unit = {}

        fun actionOnDisconnect(consumer: T.() -> Unit): Builder<T> {
            this.actionOnDisconnect = consumer
            return this
        }

        fun actionOnConnect(consumer: T.() -> Unit): Builder<T> {
            this.actionOnConnect = consumer
            return this
        }

        fun build(): RemoteServiceSource<T> {
            return RemoteServiceSource(context, mapper, actionOnConnect, actionOnDisconnect)
        }
    }

    companion object {
        fun <T> newBuilder(context: Context, mapper: RemoteServiceMapper<T>): Builder<T> {
            return Builder(context, mapper)
        }
    }

    /**
     * map turns the raw binder into T, and getService gives the service class used for the bind
     * Intent.
     */
    interface RemoteServiceMapper<T> {
        fun map(binder: IBinder): T
        fun getService(): Class<out Service>
    }
}

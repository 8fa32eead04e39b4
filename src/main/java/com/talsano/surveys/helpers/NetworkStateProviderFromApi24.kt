/*
 * Tracks whether a network with internet capability is available by registering itself as the
 * default network callback. The starting value is read from the active network at construction.
 * Later onAvailable and onLost calls update it and notify observers on the main thread, but only
 * when the value actually changes.
 */
package com.talsano.surveys.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

internal class NetworkStateProviderFromApi24(
    context: Context
) : ConnectivityManager.NetworkCallback(), NetworkStateProvider {

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val networkObservable = Observable<Boolean>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * False when the connectivity service is missing, there is no active network, or that network
     * lacks the internet capability.
     */
    private var isNetworkAvailable: Boolean = connectivityManager?.activeNetwork?.hasInternetCapability() == true

    override fun isNetworkAvailable(): Boolean = isNetworkAvailable

    override fun observeNetworkChanges(): Observable<Boolean> = networkObservable

    init {
        connectivityManager?.registerDefaultNetworkCallback(this)
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        updateNetworkState(true)
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        updateNetworkState(false)
    }

    private fun updateNetworkState(isAvailable: Boolean) {
        // Skips repeated callbacks so observers see only real transitions; for example, two
        // onAvailable calls in a row notify only once.
        if (isNetworkAvailable == isAvailable) return
        isNetworkAvailable = isAvailable
        // Posting to the main looper means observers are notified on the main thread, whatever
        // thread the callback runs on.
        mainHandler.post { networkObservable.notifyObservers(isAvailable) }
    }

    private fun Network.hasInternetCapability(): Boolean {
        val capabilities = connectivityManager?.getNetworkCapabilities(this)
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}

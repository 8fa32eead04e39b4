/*
 * Combines network availability and the foreground flag into one AppState, and republishes it
 * whenever either source reports a change.
 */
package com.talsano.surveys.utils

import com.talsano.surveys.helpers.NetworkStateProvider
import com.talsano.surveys.helpers.Observable

internal class TalsanoAppStateProvider(
    private val networkStateProvider: NetworkStateProvider,
    private val appLifecycleProvider: AppLifecycleProvider
) : AppStateProvider {

    private val appStateObservable: Observable<AppState> = Observable()

    init {
        // Event payloads are ignored: each change rereads both sources through getCurrentState, so
        // every emitted state holds current values for both fields.
        networkStateProvider.observeNetworkChanges()
            .addObserver { emitCurrentState() }

        appLifecycleProvider.observeLifecycleChanges()
            .addObserver { emitCurrentState() }
    }

    override fun getCurrentState(): AppState {
        return AppState(
            networkStateProvider.isNetworkAvailable(),
            appLifecycleProvider.getCurrentState() == AppLifecycleState.FOREGROUND
        )
    }

    override fun observeAppStateChanges(): Observable<AppState> {
        return appStateObservable
    }

    private fun emitCurrentState() {
        appStateObservable.notifyObservers(getCurrentState())
    }
}

/*
 * Reports whether the app process is in the foreground, both on demand and as a stream of changes,
 * using ProcessLifecycleOwner. The constructor registers this object as a process lifecycle
 * observer. Its onStart and onStop callbacks then push FOREGROUND or BACKGROUND into the
 * observable that observeLifecycleChanges returns.
 */
package com.talsano.surveys.utils

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.talsano.surveys.helpers.Observable

internal class TalsanoAppLifecycleProvider : AppLifecycleProvider, DefaultLifecycleObserver {

    private val lifecycleObservable = Observable<AppLifecycleState>()

    init {
        // Lifecycle observers must be added on the main thread, so this object must be created
        // there; registration also replays earlier events, so onStart runs at once if the app has
        // already started.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun getCurrentState(): AppLifecycleState {
        // Both STARTED and RESUMED count as foreground.
        return if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            AppLifecycleState.FOREGROUND
        } else {
            AppLifecycleState.BACKGROUND
        }
    }

    override fun observeLifecycleChanges(): Observable<AppLifecycleState> {
        return lifecycleObservable
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        lifecycleObservable.notifyObservers(AppLifecycleState.FOREGROUND)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        lifecycleObservable.notifyObservers(AppLifecycleState.BACKGROUND)
    }

}

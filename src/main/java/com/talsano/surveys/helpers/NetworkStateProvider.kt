/*
 * Picks the connectivity implementation: it builds the callback-based provider and falls back to
 * NetworkStateProviderBelowApi24 if that construction throws any Exception.
 */
package com.talsano.surveys.helpers

import android.content.Context

internal interface NetworkStateProvider {
    fun isNetworkAvailable(): Boolean
    fun observeNetworkChanges(): Observable<Boolean>

    companion object {
        @JvmStatic
        fun create(context: Context): NetworkStateProvider {
            return try {
                NetworkStateProviderFromApi24(context)
            } catch (e: Exception) {
                NetworkStateProviderBelowApi24(context)
            }
        }
    }
}

/*
 * Supplies the current language tag, preferring a tag stored through saveLocale over the device
 * default, and pushes every change to observers. The constructor publishes the starting tag and
 * registers a receiver for system locale changes. reset clears the stored tag and republishes the
 * device tag, so the system broadcasts take effect again.
 */
package com.talsano.surveys.helpers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.talsano.surveys.core.providers.LocaleProvider
import com.talsano.surveys.infrastructure.storage.interfaces.LocaleStore
import java.util.Locale

internal class AndroidLocaleProvider(context: Context) : LocaleStore, LocaleProvider {
    private val localeObservable = BehaviourObservable<String>()
    private var sdkLocale: String? = null

    init {
        localeObservable.notifyObservers(getCurrentLocale())
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A stored tag overrides the device locale, so system locale changes are ignored
                // until reset clears it.
                if (sdkLocale != null) return
                localeObservable.notifyObservers(getDeviceLocale())
            }
        }, IntentFilter(Intent.ACTION_LOCALE_CHANGED))
    }

    override fun getAppLanguage(): String = getCurrentLocale()

    override fun getDeviceLanguage(): String = getCurrentLocale()

    private fun getCurrentLocale() = sdkLocale ?: getDeviceLocale()

    private fun getDeviceLocale(): String = Locale.getDefault().toLanguageTag()

    fun observeLocale(): Observable<String> = localeObservable

    override fun saveLocale(languageTag: String) {
        sdkLocale = languageTag
        localeObservable.notifyObservers(languageTag)
    }

    override fun reset() {
        sdkLocale = null
        localeObservable.notifyObservers(getCurrentLocale())
    }
}

/*
 * Declares saving a locale as a language tag and resetting it.
 */
package com.talsano.surveys.infrastructure.storage.interfaces

interface LocaleStore {
    fun saveLocale(languageTag: String)
    fun reset()
}

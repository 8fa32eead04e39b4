/*
 * Reads typed Parcelable and Serializable values from a Bundle on any SDK level. From API 33 it
 * uses the class-checked getters; below that it uses the deprecated untyped getters with a cast.
 * It also merges two bundles.
 */
package com.talsano.surveys.utils.extensions

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

@Suppress("UNCHECKED_CAST")
internal inline fun <reified T : Parcelable> Bundle.getParcelableCompat(key: String): T? =
    if (Build.VERSION.SDK_INT >= 33) getParcelable(key, T::class.java) else getParcelable(key) as? T

internal inline fun <reified T : Parcelable> Bundle.getParcelableArrayListCompat(key: String): ArrayList<T>? =
    if (Build.VERSION.SDK_INT >= 33) {
        getParcelableArrayList(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableArrayList(key)
    }

@Suppress("UNCHECKED_CAST")
internal inline fun <reified T : Serializable> Bundle.getSerializableCompat(key: String): T? =
    if (Build.VERSION.SDK_INT >= 33) {
        getSerializable(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getSerializable(key) as? T
    }

/**
 * Neither input is modified. Keys present in both bundles take the value from other.
 */
internal fun Bundle.mergeWith(other: Bundle): Bundle {
    val result = Bundle(this)
    result.putAll(other)

    return result
}

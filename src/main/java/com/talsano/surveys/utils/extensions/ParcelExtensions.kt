/*
 * Reads Serializable, list and Parcelable values from a Parcel on any SDK level. From API 33 it
 * uses the typed readers; below that it uses the deprecated untyped ones. T's class loader is
 * passed wherever the reader accepts one.
 */
package com.talsano.surveys.utils.extensions

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

@Suppress("UNCHECKED_CAST")
internal inline fun <reified T : Serializable> Parcel.readSerializableCompat(): T? =
    if (Build.VERSION.SDK_INT >= 33) {
        readSerializable(T::class.java.classLoader, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        readSerializable() as? T
    }

/**
 * Items are appended to output rather than returned as a new list. Reads must follow the same
 * order in which the values were written.
 */
internal inline fun <reified T> Parcel.readListCompat(output: MutableList<T>) {
    if (Build.VERSION.SDK_INT >= 33) {
        readList(output, T::class.java.classLoader, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        readList(output, T::class.java.classLoader)
    }
}

@Suppress("UNCHECKED_CAST")
internal inline fun <reified T : Parcelable> Parcel.readParcelableCompat(): T? =
    if (Build.VERSION.SDK_INT >= 33) {
        readParcelable(T::class.java.classLoader, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        readParcelable(T::class.java.classLoader)
    }

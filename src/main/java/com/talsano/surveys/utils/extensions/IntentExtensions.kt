/*
 * Reads a typed Parcelable Intent extra. From API 33 it uses the class-checked getter; otherwise a
 * safe cast yields null on a type mismatch.
 */
package com.talsano.surveys.utils.extensions

import android.content.Intent
import android.os.Build
import android.os.Parcelable

@Suppress("UNCHECKED_CAST")
internal inline fun <reified T : Parcelable> Intent.getParcelableExtraCompat(key: String): T? =
    if (Build.VERSION.SDK_INT >= 33) {
        getParcelableExtra(key, T::class.java)
    } else {
        getParcelableExtra(key) as? T
    }

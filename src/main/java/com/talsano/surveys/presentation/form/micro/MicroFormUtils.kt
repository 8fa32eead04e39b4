/*
 * Maps a form field's type string to Android keyboard input-type flags and to an autofill hint
 * string, for setting up form text fields.
 */
package com.talsano.surveys.presentation.form.micro

import android.text.InputType

internal object MicroFormUtils {

    /**
     * Name fields capitalize each word; unlisted types, including the address fields, fall back to
     * plain text.
     */
    fun getInputType(fieldType: String): Int = when (fieldType) {
        "first_name" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        "last_name" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        "phone" -> InputType.TYPE_CLASS_PHONE
        "website" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        else -> InputType.TYPE_CLASS_TEXT
    }

    /**
     * Covers more field types than getInputType does, and returns null for any type not listed.
     */
    fun getAutofillHint(fieldType: String): String? = when (fieldType) {
        "first_name" -> "personGivenName"
        "last_name" -> "personFamilyName"
        "address_one" -> "streetAddress"
        "address_two" -> "extendedAddress"
        "city" -> "addressLocality"
        "state" -> "addressRegion"
        "zip" -> "postalCode"
        "country" -> "addressCountry"
        "email" -> "emailAddress"
        "phone" -> "phoneNumber"
        else -> null
    }
}

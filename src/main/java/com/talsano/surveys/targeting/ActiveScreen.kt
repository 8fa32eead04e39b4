/*
 * Pairs a screen name with the time, in milliseconds, at which it was created.
 */
package com.talsano.surveys.targeting

data class ActiveScreen(
        val screenName: String,
        val timeOfCreationMs: Long
)

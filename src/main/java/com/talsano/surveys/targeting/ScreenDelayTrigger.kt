/*
 * Pairs a screen name with the delay its survey waits.
 */
package com.talsano.surveys.targeting

internal data class ScreenDelayTrigger(
    val screenName: String,
    val delayInSeconds: Int
)

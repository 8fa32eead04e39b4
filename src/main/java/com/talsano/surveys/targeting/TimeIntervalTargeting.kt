/*
 * Contract for a restartable timer that calls onTimePassed after each interval.
 */
package com.talsano.surveys.targeting

interface TimeIntervalTargeting {
    var onTimePassed: () -> Unit

    fun start()
    fun clear()
}

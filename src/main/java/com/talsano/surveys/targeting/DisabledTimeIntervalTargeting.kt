/*
 * No-op TimeIntervalTargeting: start and clear do nothing, and this class never invokes
 * onTimePassed itself.
 */
package com.talsano.surveys.targeting

class DisabledTimeIntervalTargeting : TimeIntervalTargeting {
    override fun start() {
    }

    override var onTimePassed: () -> Unit = {}

    override fun clear() {
    }
}

/*
 * Ties an active event to a survey id and its expected delay in milliseconds.
 */
package com.talsano.surveys.targeting

internal data class DelayedEvent(
        val activeEvent: ActiveEvent,
        val surveyId: String,
        val expectedDelayMs: Long
)

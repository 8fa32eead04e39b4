package com.talsano.surveys.targeting

/**
 * Represents an event for which a delay needs to be handled to show a survey.
 *
 * @property eventName name of event that triggers delayed showing of a survey
 * @property surveyId id of the survey with delayed targeting trigger set up with name of the event
 * @property delayMs delay in milliseconds
 */
data class EventDelayTrigger(
    val eventName: String,
    val surveyId: String,
    val delayMs: Long
)

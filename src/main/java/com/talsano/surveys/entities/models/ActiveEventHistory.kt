package com.talsano.surveys.entities.models

/**
 * The stored occurrences of an event before the current one: the first and the last (epoch
 * milliseconds) and how many there were.
 */
data class ActiveEventHistory(
        val firstOccurrenceMs: Long,
        val lastOccurrenceMs: Long,
        val occurrenceCount: Long
)

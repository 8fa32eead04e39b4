/*
 * Serializable body for an event suggestion request, whose public constructor always sets type to
 * mobile.
 */
package com.talsano.surveys.infrastructure.network

import kotlinx.serialization.Serializable

@Serializable
class EventSuggestionRequestBody private constructor(
    val type: String,
    val name: String,
    val properties: List<String>,
) {
    /**
     * Callers supply only name and properties.
     */
    constructor(
        name: String,
        properties: List<String>,
    ) : this(
        type = "mobile",
        name = name,
        properties = properties,
    )
}

/*
 * Maps a domain event suggestion onto its network request body.
 */
package com.talsano.surveys.infrastructure.network

import com.talsano.surveys.entities.models.EventSuggestion

internal fun EventSuggestion.toRequestBody() = EventSuggestionRequestBody(
    name = name,
    properties = properties,
)

/*
 * Serializable body for the installed notification that carries only the event's platform.
 */
package com.talsano.surveys.infrastructure.network

import com.talsano.surveys.entities.models.RespondentEvent
import kotlinx.serialization.Serializable

@Serializable
class InstalledRequestBody private constructor(
    val platform: String,
) {
    /**
     * Copies the platform from the installed event.
     */
    constructor(event: RespondentEvent.Installed) : this(
        platform = event.platform,
    )
}

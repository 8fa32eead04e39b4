/*
 * Wraps an installed event in the body that is sent to the installed endpoint.
 */
package com.talsano.surveys.infrastructure.network

import com.talsano.surveys.entities.models.RespondentEvent

internal fun RespondentEvent.Installed.toRequestBody() = InstalledRequestBody(
    event = this
)

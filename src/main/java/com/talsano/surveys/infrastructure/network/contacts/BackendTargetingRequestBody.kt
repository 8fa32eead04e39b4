/*
 * Serializable request body that sends a user and a respondent together with string survey ids and
 * numeric audience ids.
 */
package com.talsano.surveys.infrastructure.network.contacts

import kotlinx.serialization.Serializable

@Serializable
internal data class BackendTargetingRequestBody(
    val user: ContactsApiModels.User,
    val respondent: ContactsApiModels.Respondent,
    val surveys: List<String>,
    val audiences: List<Long>,
)

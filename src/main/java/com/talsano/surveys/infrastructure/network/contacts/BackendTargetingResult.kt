/*
 * Serializable result holding a list of survey string ids and a list of numeric audience ids.
 */
package com.talsano.surveys.infrastructure.network.contacts

import kotlinx.serialization.Serializable

@Serializable
internal data class BackendTargetingResult(
    val surveys: List<String>,
    val audiences: List<Long>,
)

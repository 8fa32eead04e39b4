/*
 * Records one event occurrence: its name, string properties, invocation time in milliseconds and
 * optional history.
 */
package com.talsano.surveys.targeting

import com.talsano.surveys.entities.models.ActiveEventHistory

data class ActiveEvent(
        val name: String,
        val properties: Map<String, String>,
        val invokeTimeMs: Long,
        val history: ActiveEventHistory?
)

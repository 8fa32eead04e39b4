/*
 * Turns an invoke-event action into a serializable payload of user, respondent and events; the
 * extension function delegates to the secondary constructor, which does the mapping.
 */
package com.talsano.surveys.infrastructure.network.contacts

import com.talsano.surveys.entities.models.ContactAction
import kotlinx.serialization.Serializable

@Serializable
internal data class UserEventsRequestBody(
    val user: ContactsApiModels.User,
    val respondent: ContactsApiModels.Respondent,
    val events: List<ContactsApiModels.Event>,
) {
    /**
     * Events keep their given order and timestamps, and an empty event list gives an empty events
     * list.
     */
    constructor(action: ContactAction.InvokeEvent) : this(
        ContactsApiModels.User(action.userId, action.userKey),
        ContactsApiModels.Respondent(action.respondentUuid),
        // Event names are cut to at most 255 characters
        action.events.map { ContactsApiModels.Event(it.name.take(255), it.timestampMs) },
    )
}

internal fun ContactAction.InvokeEvent.toRequestBody() = UserEventsRequestBody(this)

/*
 * Turns a verify-user action into a serializable payload holding only the user id and key plus the
 * respondent UUID; the extension function just calls the secondary constructor.
 */
package com.talsano.surveys.infrastructure.network.contacts

import com.talsano.surveys.entities.models.ContactAction
import kotlinx.serialization.Serializable

@Serializable
internal data class UserVerificationRequestBody(
    val user: ContactsApiModels.User,
    val respondent: ContactsApiModels.Respondent,
) {
    constructor(action: ContactAction.VerifyUser) : this(
        ContactsApiModels.User(action.userId, action.userKey),
        ContactsApiModels.Respondent(action.respondentUuid),
    )
}

internal fun ContactAction.VerifyUser.toRequestBody() = UserVerificationRequestBody(this)

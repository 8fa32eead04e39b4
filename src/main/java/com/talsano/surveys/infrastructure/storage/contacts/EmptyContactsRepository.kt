/*
 * Provides a do-nothing contacts repository. Lifecycle and recording methods ignore their input,
 * the user is never verified, and enforcement starts as UNKNOWN until a caller sets it.
 */
package com.talsano.surveys.infrastructure.storage.contacts

import com.talsano.surveys.entities.models.ContactAction
import com.talsano.surveys.entities.survey.Survey
import com.talsano.surveys.infrastructure.network.contacts.BackendTargetingResult
import com.talsano.surveys.targeting.ActiveEvent
import com.talsano.surveys.traits.UserTrait

class EmptyContactsRepository : ContactsRepository {
    override var authenticationEnforcement: AuthenticationEnforcement =
        AuthenticationEnforcement.UNKNOWN

    override fun init() {
        // No-op
    }

    override fun clear() {
        // No-op
    }

    override fun isUserVerified(): Boolean {
        return false
    }

    override suspend fun checkBackendTargeting(surveysSatisfiedLocally: List<Survey>): BackendTargetingResult {
        // Backend targeting is not available here, so this always fails with
        // UnsupportedOperationException rather than returning a result.
        throw UnsupportedOperationException()
    }

    override fun addEvent(event: ActiveEvent) {
        // No-op
    }

    override fun addSurveyInteraction(interaction: ContactAction.SurveyInteraction.Interaction) {
        // No-op
    }

    override fun updateUserTraits(
        updatedTraits: List<UserTrait>,
        savedTraits: List<UserTrait>
    ) {
        // No-op
    }
}

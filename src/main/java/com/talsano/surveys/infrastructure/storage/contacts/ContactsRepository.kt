/*
 * Declares contact-level state and operations: init and clear, an enforcement setting,
 * verification status, a suspending backend targeting check for locally satisfied surveys, and
 * recording of events, survey interactions and trait changes.
 */
package com.talsano.surveys.infrastructure.storage.contacts

import com.talsano.surveys.entities.models.ContactAction
import com.talsano.surveys.entities.survey.Survey
import com.talsano.surveys.infrastructure.network.contacts.BackendTargetingResult
import com.talsano.surveys.targeting.ActiveEvent
import com.talsano.surveys.traits.UserTrait
import java.io.IOException

interface ContactsRepository {
    fun init()
    fun clear()
    var authenticationEnforcement: AuthenticationEnforcement
    fun isUserVerified(): Boolean

    /**
     * This lets Java callers see the IOException from the backend check as a checked exception.
     */
    @Throws(IOException::class)
    suspend fun checkBackendTargeting(surveysSatisfiedLocally: List<Survey>): BackendTargetingResult

    fun addEvent(event: ActiveEvent)
    fun addSurveyInteraction(interaction: ContactAction.SurveyInteraction.Interaction)
    fun updateUserTraits(
        updatedTraits: List<UserTrait>,
        savedTraits: List<UserTrait>
    )
}

/*
 * Declares suggestion storage that is updated from a workspace, cleared, or given a suggestion for
 * one active event.
 */
package com.talsano.surveys.infrastructure.storage.interfaces

import com.talsano.surveys.entities.survey.Workspace
import com.talsano.surveys.targeting.ActiveEvent

interface SuggestionsRepository {
    fun updateSuggestionsFrom(workspace: Workspace)
    fun clear()
    fun addEventSuggestionFor(activeEvent: ActiveEvent)
}

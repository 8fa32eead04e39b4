package com.talsano.surveys.infrastructure.network.contacts

import com.talsano.surveys.entities.models.ContactAction

/**
 * Expression-bodied when with no else branch: a new domain interaction type fails compilation
 * until it gets an API mapping here.
 */
private fun ContactAction.SurveyInteractionType.toApiModel() =
    when (this) {
        ContactAction.SurveyInteractionType.SEEN -> ContactsApiModels.SurveyInteractionType.SEEN
        ContactAction.SurveyInteractionType.ANSWERED -> ContactsApiModels.SurveyInteractionType.ANSWERED
        ContactAction.SurveyInteractionType.COMPLETED -> ContactsApiModels.SurveyInteractionType.COMPLETED
        ContactAction.SurveyInteractionType.CLOSED -> ContactsApiModels.SurveyInteractionType.CLOSED
    }

internal fun ContactAction.SurveyInteraction.Interaction.toApiModel() =
    ContactsApiModels.SurveyInteraction(this)

/*
 * Groups the serializable wire shapes for the contacts API inside one holder class and adds the
 * conversion from domain survey interactions. A domain interaction passes through the secondary
 * constructor of SurveyInteraction, which maps its type one-to-one onto the API enum. That enum's
 * SerialNames supply the lowercase strings written to JSON.
 */
package com.talsano.surveys.infrastructure.network.contacts

import com.talsano.surveys.entities.models.ContactAction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

internal class ContactsApiModels {
    @Serializable
    internal data class Respondent(
        val uuid: String
    )

    @Serializable
    internal data class Event(
        val name: String,
        @SerialName("timestamp")
        val timestampMs: Long
    )

    @Serializable
    internal data class Attribute(
        val name: String,
        val value: String
    )

    @Serializable
    internal data class User(
        val id: String,
        val key: String
    ) {
    }

    @Serializable
    internal data class SurveyInteraction(
        val id: String,
        @SerialName("timestamp")
        val timestampMs: Long,
        val type: SurveyInteractionType,
    ) {
        /**
         * The domain interaction reaches this constructor through toApiModel, which also converts
         * its type to the API enum.
         */
        constructor(
            interaction: ContactAction.SurveyInteraction.Interaction
        ): this(
            interaction.surveyId,
            interaction.timestampMs,
            interaction.type.toApiModel()
        )
    }

    /**
     * Each constant serializes as its SerialName, so ANSWERED is written as "answered".
     */
    @Serializable
    internal enum class SurveyInteractionType {
        @SerialName("seen")
        SEEN,

        @SerialName("answered")
        ANSWERED,

        @SerialName("completed")
        COMPLETED,

        @SerialName("closed")
        CLOSED;

    }
}

/**
 * The when has no else branch, so adding a domain interaction type stops compilation until it is
 * mapped here.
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

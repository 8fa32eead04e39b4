/*
 * Turns follow-up question request bodies into JSON text and parses JSON response text back into
 * response objects. Both directions use the one injected Json instance, so its configuration
 * applies to both.
 */
package com.talsano.surveys.infrastructure.network.ai

import kotlinx.serialization.json.Json

internal class TalsanoFollowUpQuestionSerializer(
    private val jsonSerialization: Json,
) : FollowUpQuestionSerializer {
    override fun serializeFollowUpQuestionRequestBody(body: FollowUpQuestionRequestBody): String {
        jsonSerialization.serializersModule
        val serialized =
            jsonSerialization.encodeToString(
                FollowUpQuestionRequestBody.serializer(),
                body,
            )
        return serialized
    }

    /**
     * Malformed or mismatched JSON makes decodeFromString throw, and nothing here catches it, so
     * the error reaches the caller.
     */
    override fun deserializeFollowUpQuestionResponse(response: String): FollowUpQuestionResponse =
        jsonSerialization.decodeFromString(
            FollowUpQuestionResponse.serializer(),
            response,
        )
}

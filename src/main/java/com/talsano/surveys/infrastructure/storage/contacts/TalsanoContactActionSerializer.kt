/*
 * Serializes contact action lists as JSON. It uses the injected Json instance with a list
 * serializer built from ContactAction's generated serializer.
 */
package com.talsano.surveys.infrastructure.storage.contacts

import com.talsano.surveys.entities.models.ContactAction
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class TalsanoContactActionSerializer(
    private val jsonSerialization: Json
) : ContactActionSerializer {
    override fun serializeContactActions(actions: List<ContactAction>): String {
        return jsonSerialization.encodeToString(ListSerializer(ContactAction.serializer()), actions)
    }

    override fun deserializeContactActions(serializedActions: String): List<ContactAction> {
        // kotlinx.serialization throws if the text is malformed or does not fit the ContactAction
        // schema.
        return jsonSerialization.decodeFromString(
            ListSerializer(ContactAction.serializer()),
            serializedActions
        )
    }
}

/*
 * Declares a two-way conversion between a list of contact actions and a single string.
 */
package com.talsano.surveys.infrastructure.storage.contacts

import com.talsano.surveys.entities.models.ContactAction

interface ContactActionSerializer {
    fun serializeContactActions(actions: List<ContactAction>): String
    fun deserializeContactActions(serializedActions: String): List<ContactAction>
}

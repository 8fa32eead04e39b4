/*
 * Wraps a set-attributes action in its attributes request body.
 */
package com.talsano.surveys.infrastructure.network.contacts

import com.talsano.surveys.entities.models.ContactAction

internal fun ContactAction.SetAttributes.toRequestBody() = UserAttributesRequestBody(this)

/*
 * Wraps a string, boolean or number for integration payloads and is serialized by
 * IntegrationPayloadSerializer; the public constructors limit the accepted types, and equality
 * compares the wrapped value.
 */
package com.talsano.surveys

import com.talsano.surveys.infrastructure.serialization.IntegrationPayloadSerializer
import kotlinx.serialization.Serializable

@Serializable(with = IntegrationPayloadSerializer::class)
class IntegrationPayload private constructor(val value: Any) {

    constructor(value: String) : this(value as Any)

    constructor(value: Boolean) : this(value as Any)

    constructor(value: Number) : this(value as Any)

    /**
     * Boxed values compare with their own equals, so Int 1 and Long 1 are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as IntegrationPayload
        if (value != other.value) return false
        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }
}

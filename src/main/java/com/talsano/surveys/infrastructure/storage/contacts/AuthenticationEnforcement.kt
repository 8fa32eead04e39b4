/*
 * Enumerates whether authentication is optional, required, or not yet known.
 */
package com.talsano.surveys.infrastructure.storage.contacts

enum class AuthenticationEnforcement {
    OPTIONAL,
    REQUIRED,
    UNKNOWN,
}

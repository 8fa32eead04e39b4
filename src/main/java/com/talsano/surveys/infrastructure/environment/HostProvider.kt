/*
 * Supplies the two base hosts that every endpoint URL is built on.
 */
package com.talsano.surveys.infrastructure.environment

interface HostProvider {
    fun obtainSurveyHost(): String
    fun obtainRespondentHost(): String
}

/*
 * Base listener for integrations, with an empty default providerName and no payloads.
 */
package com.talsano.surveys

open class IntegrationListener : TalsanoEventListener() {
    open val providerName: String = ""
    open fun onWillSendAnswer(): Map<String, IntegrationPayload> = emptyMap()
}

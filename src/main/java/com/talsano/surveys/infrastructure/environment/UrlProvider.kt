/*
 * Declares one resolver per backend endpoint, each returning a complete URI ready for a request.
 */
package com.talsano.surveys.infrastructure.environment

import java.net.URI

interface UrlProvider {
    fun resolveWorkspaceUrl(): URI
    fun resolveInstalledUrl(): URI
    /**
     * Survey-specific endpoints take the survey id that is embedded in the path.
     */
    fun resolveQuestionAnsweredUrl(surveyId: String): URI
    fun resolveSurveySeenUrl(surveyId: String): URI
    fun resolveEventSuggestionUrl(): URI
    fun resolveFollowUpQuestionUrl(): URI
    fun resolveUserVerificationUrl(): URI
    fun resolveUserAttributesUrl(): URI
    fun resolveUserEventsUrl(): URI
    fun resolveSurveyInteractionsUrl(): URI
    fun resolveBackendTargetingUrl(): URI
}

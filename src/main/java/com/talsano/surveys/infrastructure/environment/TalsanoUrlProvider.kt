/*
 * Builds endpoint URIs by appending a relative path template to one of the two base hosts and
 * substituting placeholders. Hosts are read once at construction, but the workspace key is fetched
 * on every call, so a changed key takes effect at once while a changed host does not. The
 * workspace key is substituted first, then, for survey-specific endpoints, the survey id.
 */
package com.talsano.surveys.infrastructure.environment

import java.net.URI

class TalsanoUrlProvider(
    hostProvider: HostProvider,
    private val workspaceKeyProvider: WorkspaceKeyProvider,
) : UrlProvider {
    /**
     * Host and path are joined with no separator, so each host must end with a slash.
     */
    private val surveyBaseUrl = hostProvider.obtainSurveyHost()
    private val respondentBaseUrl = hostProvider.obtainRespondentHost()

    /**
     * The workspace definition comes from the survey host; every other endpoint uses the
     * respondent host.
     */
    override fun resolveWorkspaceUrl(): URI = URI(getEndpointStringUrl(surveyBaseUrl, WORKSPACE_ENDPOINT))

    override fun resolveInstalledUrl(): URI = URI(getEndpointStringUrl(respondentBaseUrl, INSTALLED_ENDPOINT))

    override fun resolveQuestionAnsweredUrl(surveyId: String): URI = getRespondentUrl(ANSWERS_ENDPOINT, surveyId)

    /**
     * Example: key k1 and id s9 give the respondent host followed by
     * workspaces/k1/surveys/s9/seen.json.
     */
    override fun resolveSurveySeenUrl(surveyId: String): URI = getRespondentUrl(SEEN_ENDPOINT, surveyId)

    override fun resolveEventSuggestionUrl(): URI =
        URI(getEndpointStringUrl(respondentBaseUrl, EVENT_SUGGESTION_ENDPOINT))

    override fun resolveFollowUpQuestionUrl(): URI =
        URI(getEndpointStringUrl(respondentBaseUrl, FOLLOW_UP_QUESTION_ENDPOINT))

    override fun resolveUserVerificationUrl(): URI =
        URI(getEndpointStringUrl(respondentBaseUrl, USER_VERIFICATION_ENDPOINT))

    override fun resolveUserAttributesUrl(): URI =
        URI(getEndpointStringUrl(respondentBaseUrl, USER_ATTRIBUTES_ENDPOINT))

    override fun resolveUserEventsUrl(): URI =
        URI(getEndpointStringUrl(respondentBaseUrl, USER_EVENTS_ENDPOINT))

    override fun resolveSurveyInteractionsUrl(): URI =
        URI(getEndpointStringUrl(respondentBaseUrl, SURVEY_INTERACTIONS_ENDPOINT))

    override fun resolveBackendTargetingUrl(): URI =
        URI(getEndpointStringUrl(respondentBaseUrl, BACKEND_TARGETING_ENDPOINT))

    /**
     * The survey id is inserted as given, so characters not allowed in a URI make the URI
     * constructor throw URISyntaxException.
     */
    private fun getRespondentUrl(endpoint: String, surveyId: String): URI {
        return URI(
            getEndpointStringUrl(respondentBaseUrl, endpoint)
                .replace(SURVEY_ID_PLACEHOLDER, surveyId)
        )
    }

    /**
     * Replaces every occurrence of the key placeholder anywhere in the joined string; templates
     * without the placeholder pass through unchanged.
     */
    private fun getEndpointStringUrl(apiHost: String, endpoint: String) =
        "$apiHost$endpoint".replace(
            WORKSPACE_KEY_PLACEHOLDER,
            workspaceKeyProvider.getWorkspaceKey()
        )
}

private const val WORKSPACE_KEY_PLACEHOLDER = "{workspaceKey}"
private const val SURVEY_ID_PLACEHOLDER = "{surveyId}"

private const val USER_VERIFICATION_ENDPOINT = "contacts/workspaces/${WORKSPACE_KEY_PLACEHOLDER}/verify_user"

private const val WORKSPACE_ENDPOINT = "workspaces/${WORKSPACE_KEY_PLACEHOLDER}/mobile_surveys_v6_4.json"
private const val INSTALLED_ENDPOINT = "workspaces/${WORKSPACE_KEY_PLACEHOLDER}/installed.json"
private const val ANSWERS_ENDPOINT = "workspaces/${WORKSPACE_KEY_PLACEHOLDER}/surveys/${SURVEY_ID_PLACEHOLDER}/answered_v3.json"
private const val SEEN_ENDPOINT = "workspaces/${WORKSPACE_KEY_PLACEHOLDER}/surveys/${SURVEY_ID_PLACEHOLDER}/seen.json"
private const val EVENT_SUGGESTION_ENDPOINT = "workspaces/${WORKSPACE_KEY_PLACEHOLDER}/targeting_event.json"

/**
 * Has no workspace key placeholder, so the substitution step leaves this path unchanged.
 */
private const val FOLLOW_UP_QUESTION_ENDPOINT = "boosted-questions/generate-questions"

private const val USER_ATTRIBUTES_ENDPOINT = "contacts/workspaces/${WORKSPACE_KEY_PLACEHOLDER}/user_attributes"
private const val USER_EVENTS_ENDPOINT = "contacts/workspaces/${WORKSPACE_KEY_PLACEHOLDER}/user_events"
private const val SURVEY_INTERACTIONS_ENDPOINT = "contacts/workspaces/${WORKSPACE_KEY_PLACEHOLDER}/survey_interactions"
private const val BACKEND_TARGETING_ENDPOINT = "contacts/workspaces/${WORKSPACE_KEY_PLACEHOLDER}/targeting"

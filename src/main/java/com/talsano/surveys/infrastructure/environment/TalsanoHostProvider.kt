/*
 * Resolves each base host by looking up an override in the app's manifest metadata and falling
 * back to a fixed default URL when none is set. Both public methods share one private lookup and
 * differ only in their key and default.
 */
package com.talsano.surveys.infrastructure.environment

import android.content.Context
import com.talsano.surveys.helpers.Logger
import com.talsano.surveys.helpers.ManifestMetaData

class TalsanoHostProvider(
    private val context: Context,
    private val logger: Logger,
) : HostProvider {
    override fun obtainSurveyHost(): String = obtainHost(
        manifestKey = "com.talsano.surveys.surveyBaseUrl",
        buildConfigUrl = "https://survey.talsano.com/"
    )

    override fun obtainRespondentHost(): String = obtainHost(
        manifestKey = "com.talsano.surveys.respondentBaseUrl",
        buildConfigUrl = "https://respondent.talsano.com/"
    )

    private fun obtainHost(manifestKey: String, buildConfigUrl: String): String {
        val manifestUrl = ManifestMetaData.obtainOrNull(
            manifestKey,
            context
        )

        // Logs only when an override exists; a null lookup returns the default unchanged.
        return manifestUrl?.also { host ->
            logger.log("Url overridden: $host / $manifestKey")
        } ?: buildConfigUrl
    }
}

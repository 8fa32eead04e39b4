/*
 * When enabled, blocks every survey once any survey has been presented in the session. When
 * disabled, it never blocks.
 */
package com.talsano.surveys.targeting.displayfilter

import com.talsano.surveys.targeting.provider.PresentationStateProvider

internal class OneSurveyInSessionDisplayFilter(
    private val isEnabled: Boolean,
    private val presentationStateProvider: PresentationStateProvider
) : DisplayFilter {

    override fun isSatisfied(): Boolean =
        if (isEnabled) {
            !presentationStateProvider.wasAnySurveyPresentedInSession()
        } else {
            true
        }
}

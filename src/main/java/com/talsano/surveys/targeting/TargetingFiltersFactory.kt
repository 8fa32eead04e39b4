/*
 * Builds the filters that decide whether a survey may be shown, wiring each one to the shared
 * providers given to the constructor. createDisplayFilters builds the per-survey filters in a
 * fixed sequence: screen, event, one-survey-in-session, recurrence and chance.
 * createAudienceFilters turns each recognised network audience filter into its domain model and,
 * for identified audiences with the feature flag on, adds a backend targeting filter. The chance
 * filter reads its draw from SurveyChanceStore, or saves a new draw, so rebuilding the filters for
 * the same survey reuses one result.
 */
package com.talsano.surveys.targeting

import com.talsano.surveys.core.providers.LocaleProvider
import com.talsano.surveys.core.targeting.audience.AudienceFilter
import com.talsano.surveys.core.targeting.audience.BackendTargetingAudienceFilter
import com.talsano.surveys.core.targeting.provider.BackendTargetingResultProvider
import com.talsano.surveys.core.targeting.provider.CoreUserTraitsProvider
import com.talsano.surveys.entities.survey.NetworkSurvey
import com.talsano.surveys.entities.survey.audience.AudienceVisitorType
import com.talsano.surveys.entities.survey.audience.NetworkAudience
import com.talsano.surveys.entities.survey.audience.NetworkAudienceKnownUserFilter
import com.talsano.surveys.entities.survey.audience.NetworkAudienceLocaleFilter
import com.talsano.surveys.entities.survey.audience.NetworkAudiencePlatformFilter
import com.talsano.surveys.entities.survey.audience.NetworkAudienceScreenOrientationFilter
import com.talsano.surveys.entities.survey.audience.NetworkAudienceUserFilter
import com.talsano.surveys.entities.survey.audience.toDomainModel
import com.talsano.surveys.entities.survey.isContactMode
import com.talsano.surveys.helpers.Logger
import com.talsano.surveys.infrastructure.storage.interfaces.SurveyChanceStore
import com.talsano.surveys.targeting.displayfilter.DisplayFilter
import com.talsano.surveys.targeting.displayfilter.EventDisplayFilter
import com.talsano.surveys.targeting.displayfilter.OneSurveyInSessionDisplayFilter
import com.talsano.surveys.targeting.displayfilter.RecurrenceDisplayFilter
import com.talsano.surveys.targeting.displayfilter.ScreenDisplayFilter
import com.talsano.surveys.targeting.displayfilter.SurveyChanceDisplayFilter
import com.talsano.surveys.targeting.provider.ActiveEventProvider
import com.talsano.surveys.targeting.provider.ActiveScreenProvider
import com.talsano.surveys.targeting.provider.DelayedEventProvider
import com.talsano.surveys.targeting.provider.PresentationStateProvider
import com.talsano.surveys.targeting.provider.PresentationTimesProvider
import com.talsano.surveys.targeting.provider.SeenSurveysProvider
import com.talsano.surveys.targeting.provider.UserTraitsProvider
import com.talsano.surveys.utils.AndroidScreenOrientationProvider
import com.talsano.surveys.utils.FeatureFlags
import com.talsano.surveys.utils.RandomGenerator
import com.talsano.surveys.utils.TimestampProvider

internal class TargetingFiltersFactory(
    private val activeScreenProvider: ActiveScreenProvider,
    private val activeEventProvider: ActiveEventProvider,
    private val userTraitsProvider: UserTraitsProvider,
    private val coreUserTraitsProvider: CoreUserTraitsProvider,
    private val seenSurveysProvider: SeenSurveysProvider,
    private val presentationTimesProvider: PresentationTimesProvider,
    private val delayedEventProvider: DelayedEventProvider,

    private val localeProvider: LocaleProvider,
    private val screenOrientationProvider: AndroidScreenOrientationProvider,
    private val presentationStateProvider: PresentationStateProvider,
    private val surveyChanceStore: SurveyChanceStore,
    private val randomGenerator: RandomGenerator,
    private val timestampProvider: TimestampProvider,

    private val backendTargetingResultProvider: BackendTargetingResultProvider,

    private val logger: Logger,
) {

    // region Display filters

    fun createDisplayFilters(
        survey: NetworkSurvey,
        audiences: List<NetworkAudience>
    ): List<DisplayFilter> {
        // The sequence here is the order in which callers receive the display filters.
        return listOf(
            createScreenFilter(survey),
            createEventFilter(survey),
            createOneSurveyInSessionFilter(survey),
            createRecurrenceFilter(survey, audiences),
            createSurveyChanceFilter(survey)
        ).filterNotNull()
    }

    private fun createScreenFilter(survey: NetworkSurvey): ScreenDisplayFilter {
        return ScreenDisplayFilter(
            screens = survey.screens,
            displayDelaySeconds = survey.settings.displayDelaySeconds ?: 0,
            activeScreenProvider = activeScreenProvider,
            timestampProvider = timestampProvider
        )
    }

    private fun createEventFilter(survey: NetworkSurvey): EventDisplayFilter {
        // Shares timestampProvider with the screen and recurrence filters, so all their time
        // checks read the same clock.
        return EventDisplayFilter(
            surveyId = survey.id,
            events = survey.events,
            activeEventProvider = activeEventProvider,
            delayedEventProvider = delayedEventProvider,
            timestampProvider = timestampProvider,
        )
    }

    private fun createOneSurveyInSessionFilter(survey: NetworkSurvey): OneSurveyInSessionDisplayFilter {
        return OneSurveyInSessionDisplayFilter(
            displayNotEngagedFlag = survey.settings.displayNotEngaged == true,
            presentationStateProvider = presentationStateProvider,
        )
    }

    private fun createRecurrenceFilter(
        survey: NetworkSurvey,
        audiences: List<NetworkAudience>
    ): RecurrenceDisplayFilter {
        return RecurrenceDisplayFilter(
            surveyId = survey.id,
            surveySettings = survey.settings,
            isContactMode = survey.isContactMode(audiences),
            seenSurveysProvider = seenSurveysProvider,
            presentationTimesProvider = presentationTimesProvider,
            timestampProvider = timestampProvider,
        )
    }

    private fun createSurveyChanceFilter(survey: NetworkSurvey): SurveyChanceDisplayFilter {
        // A stored result for this survey id takes precedence. A new random percent is drawn only
        // when none is stored, and it is saved immediately, so later builds return the same
        // outcome instead of drawing again.
        val chanceResult = surveyChanceStore.findChanceResult(survey.id)
                ?: SurveyChanceResult.fromPercentage(
                    randomPercent = randomGenerator.randomPercent(),
                    targetPercent = survey.settings.percentage
                ).also { surveyChanceStore.saveChanceResult(survey.id, it) }

        return SurveyChanceDisplayFilter(
            surveyId = survey.id,
            snapshotPercentage = survey.settings.percentage,
            surveyChanceResult = chanceResult,
            logger = logger,
        )
    }

    // endregion
    // region Audience filters

    fun createAudienceFilters(audience: NetworkAudience): List<AudienceFilter> {
        // Filters are appended grouped by type, so the result order is locale, known user,
        // platform, user and screen orientation, then backend. This is not their order in
        // audience.filters, and network filter types outside these five are not included.
        val filters = mutableListOf<AudienceFilter>()

        filters += audience.filters
            .filterIsInstance<NetworkAudienceLocaleFilter>()
            .map { it.toDomainModel(localeProvider) }

        // Known-user filters read coreUserTraitsProvider, while the user filters below read
        // userTraitsProvider.
        filters += audience.filters
            .filterIsInstance<NetworkAudienceKnownUserFilter>()
            .map { it.toDomainModel(coreUserTraitsProvider) }

        filters += audience.filters
            .filterIsInstance<NetworkAudiencePlatformFilter>()
            .map { it.toDomainModel() }

        // Of the audience filters, only user filters receive timestampProvider.
        filters += audience.filters
            .filterIsInstance<NetworkAudienceUserFilter>()
            .map { it.toDomainModel(userTraitsProvider, timestampProvider) }

        filters += audience.filters
            .filterIsInstance<NetworkAudienceScreenOrientationFilter>()
            .map { it.toDomainModel(screenOrientationProvider) }

        // Both conditions must hold; audiences with any other visitor type, or a disabled flag,
        // get no backend filter, and the flag is read on every call.
        if (audience.visitorType == AudienceVisitorType.IDENTIFIED && FeatureFlags.isBackendTargetingEnabled()) {
            filters += createBackendTargetingFilter(audience = audience)
        }

        return filters
    }

    private fun createBackendTargetingFilter(audience: NetworkAudience): BackendTargetingAudienceFilter {
        // The filter is keyed by the audience id, not by the survey.
        return BackendTargetingAudienceFilter(
            audienceId = audience.id,
            backendTargetingResultProvider = backendTargetingResultProvider,
        )
    }

    // endregion
}

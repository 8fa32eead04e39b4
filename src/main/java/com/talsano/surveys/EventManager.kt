/*
 * Sends survey lifecycle events to registered listeners, posting each dispatch to the main thread
 * through the given Handler. Listeners that are IntegrationListener instances receive events only
 * when the workspace lists their providerName among enabled integrations; all other listeners
 * always receive them. The workspace is read from PersistenceManager on every access and must be
 * present, otherwise checkNotNull throws. questionAnswered builds a separate event for each
 * listener, then posts a completion event when any answer is marked finished.
 */
package com.talsano.surveys

import android.os.Handler
import com.talsano.surveys.entities.survey.Workspace
import com.talsano.surveys.infrastructure.network.SurveyAnswer
import com.talsano.surveys.utils.PanelAnswerUrlBuilder

internal class EventManager(
    private val mainHandler: Handler,
    private val persistenceManager: PersistenceManager
) {
    /**
     * Reassigned rather than mutated, so a posted dispatch reads whichever list is current when it
     * runs.
     */
    private var listeners = emptyList<TalsanoEventListener>()

    /**
     * Throws IllegalStateException when persistence holds no workspace, and every dispatch and
     * onWillSendAnswer depend on it.
     */
    private val workspace: Workspace
        get() = checkNotNull(persistenceManager.getWorkspace())

    fun addListener(listener: TalsanoEventListener) {
        listeners = listeners + listener
    }

    fun removeListener(listener: TalsanoEventListener) {
        listeners = listeners - listener
    }

    fun clearListeners() {
        listeners = emptyList()
    }

    fun surveySeen(surveyId: String) {
        runOnMainThread {
            getListenersToNotify().forEach {
                it.onSurveyDisplayed(SurveyDisplayedEvent(surveyId = surveyId))
            }
        }
    }

    fun questionAnswered(
        responseUuid: String,
        visitorUuid: String,
        answerDetails: AnswerDetails
    ) {
        runOnMainThread {
            val listeners = getListenersToNotify()
            listeners.forEach { listener ->
                val includeInputFields =
                    listener !is IntegrationListener || shouldSendInputFields(listener)
                val event = buildQuestionAnsweredEvent(
                    responseUuid, visitorUuid, answerDetails, includeInputFields
                )
                listener.onQuestionAnswered(event)
            }
        }
        // This call is outside the posted block but posts its own block, so the completed event is
        // queued after the answered events.
        checkIsSurveyCompleted(answerDetails.survey.id, answerDetails.answerAction.answers)
    }

    private fun shouldSendInputFields(listener: IntegrationListener) =
        workspace.integrations.firstOrNull { it.provider == listener.providerName }?.sendInputFields == true

    private fun buildQuestionAnsweredEvent(
        responseUuid: String,
        visitorUuid: String,
        answerDetails: AnswerDetails,
        includeInputFields: Boolean
    ): QuestionAnsweredEvent {
        val answer = TalsanoAnswerFactory.createTalsanoAnswer(
            answerDetails.surveyPoint,
            answerDetails.answerAction.answers,
            includeInputFields
        )
        val panelAnswerUrl = PanelAnswerUrlBuilder.build(
            workspace.panelAnswerUrlTemplate, answerDetails.survey.id, responseUuid
        )
        return QuestionAnsweredEvent(
            responseUuid = responseUuid,
            visitorUuid = visitorUuid,
            surveyId = answerDetails.survey.id,
            surveyName = answerDetails.survey.name,
            questionId = answerDetails.surveyPoint.id,
            questionTitle = answerDetails.surveyPoint.title.orEmpty(),
            answer = answer,
            panelAnswerUrl = panelAnswerUrl
        )
    }

    private fun checkIsSurveyCompleted(surveyId: String, answers: List<SurveyAnswer>) {
        // finished may be null, so only an explicit true counts, and a single such answer is
        // enough.
        if (answers.any { it.finished == true }) {
            runOnMainThread {
                getListenersToNotify().forEach {
                    it.onSurveyCompleted(SurveyCompletedEvent(surveyId))
                }
            }
        }
    }

    fun surveyClosed(surveyId: String) {
        runOnMainThread {
            getListenersToNotify().forEach {
                it.onSurveyClosed(SurveyClosedEvent(surveyId = surveyId))
            }
        }
    }

    private fun runOnMainThread(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    /**
     * Runs on the caller's thread; when two enabled integrations return the same key, the payload
     * from the later-registered listener wins.
     */
    fun onWillSendAnswer(): Map<String, IntegrationPayload> {
        val map = mutableMapOf<String, IntegrationPayload>()
        for (listener in getEnabledIntegrationListeners()) {
            map.putAll(listener.onWillSendAnswer())
        }
        return map
    }

    private fun getListenersToNotify(): List<TalsanoEventListener> {
        return listeners.filter { listener ->
            if (listener is IntegrationListener) {
                // Rebuilds the enabled list for each integration listener, reading the workspace
                // each time.
                getEnabledIntegrationListeners().contains(listener)
            } else {
                true
            }
        }
    }

    private fun getEnabledIntegrationListeners(): List<IntegrationListener> {
        // Example: integration A enabled and B disabled gives [A], so only listeners whose
        // providerName is A pass.
        val enabledIntegrations = workspace.integrations
            .filter { it.enabled }
            .map { it.provider }

        return listeners
            .filterIsInstance<IntegrationListener>()
            .filter { enabledIntegrations.contains(it.providerName) }
    }
}

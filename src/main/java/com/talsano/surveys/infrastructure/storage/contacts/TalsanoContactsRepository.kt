/*
 * Keeps a stored queue of contact actions (user verification, attribute updates, events and survey
 * interactions) and sends each one to ContactsApi through a TaskScheduler task. init must run
 * first. It routes scheduler logs, turns the scheduler on only while the network is available and
 * the app is in the foreground, sends events released by the throttle to the scheduler, and
 * reschedules actions already in ContactStore. The public entry points take credentials from the
 * user_id and user_key traits and enqueue actions. Each task removes its stored action when it
 * succeeds or fails permanently, and keeps it otherwise. Every ContactStore access goes through
 * withStoreLock.
 */
package com.talsano.surveys.infrastructure.storage.contacts

import com.talsano.surveys.core.queue.QueueTask
import com.talsano.surveys.core.queue.TaskScheduler
import com.talsano.surveys.entities.models.ContactAction
import com.talsano.surveys.entities.models.Respondent
import com.talsano.surveys.entities.survey.Survey
import com.talsano.surveys.helpers.Logger
import com.talsano.surveys.helpers.updatedWith
import com.talsano.surveys.infrastructure.network.HttpException
import com.talsano.surveys.infrastructure.network.isServerError
import com.talsano.surveys.infrastructure.network.contacts.BackendTargetingRequestBody
import com.talsano.surveys.infrastructure.network.contacts.BackendTargetingResult
import com.talsano.surveys.infrastructure.network.contacts.ContactsApi
import com.talsano.surveys.infrastructure.network.contacts.ContactsApiModels
import com.talsano.surveys.infrastructure.network.contacts.toRequestBody
import com.talsano.surveys.infrastructure.storage.interfaces.RespondentProvider
import com.talsano.surveys.targeting.ActiveEvent
import com.talsano.surveys.targeting.provider.UserTraitsProvider
import com.talsano.surveys.traits.UserTrait
import com.talsano.surveys.utils.AppStateProvider
import com.talsano.surveys.utils.TimestampProvider

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

internal class TalsanoContactsRepository(
    private val contactsApi: ContactsApi,
    private val contactStore: ContactStore,
    private val taskScheduler: TaskScheduler,
    private val eventsThrottle: ContactEventsThrottle,
    private val respondentProvider: RespondentProvider,
    private val userTraitsProvider: UserTraitsProvider,
    private val appStateProvider: AppStateProvider,
    private val timestampProvider: TimestampProvider,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher,
) : ContactsRepository {

    override var authenticationEnforcement: AuthenticationEnforcement = AuthenticationEnforcement.UNKNOWN

    /**
     * Set to true after a verify call succeeds and to false when a VerifyUser action fails
     * permanently. sendAction reads it alongside respondent.isVerified, so queued actions are
     * still sent once verification went through, even if the respondent does not show it yet.
     * Volatile makes a write on one thread visible to reads on other threads.
     */
    @Volatile
    private var lastVerificationSuccessful: Boolean = false

    override fun init() {
        taskScheduler.setOnLogMessage(logger::log)
        // The enabled state is computed once here and again on every app state change, so it
        // follows both network and foreground status.
        taskScheduler.setEnabled(canSynchronizeActions())
        appStateProvider.observeAppStateChanges().addObserver { taskScheduler.setEnabled(canSynchronizeActions()) }
        // Throttled events go straight to the scheduler. Nothing here saves them to the store
        // first, unlike actions that pass through addContactAction.
        eventsThrottle.setOnEventThrottled { throttled: ContactAction.InvokeEvent ->
            taskScheduler.schedule(task = throttled.toTask())
        }

        // The flag is seeded before syncCachedActions, so the rescheduled tasks check the stored
        // verification state rather than the default false.
        lastVerificationSuccessful = respondentProvider.provideRespondent().isVerified
        syncCachedActions()
    }

    private fun canSynchronizeActions(): Boolean {
        val currentState = appStateProvider.getCurrentState()
        return currentState.isNetworkAvailable && currentState.isInForeground
    }

    private fun syncCachedActions() {
        // Both store calls run inside one lock, so no other store access can fall between marking
        // and loading. Each loaded action becomes its own task.
        taskScheduler.schedule(tasks = withStoreLock { contactStore.markEventsAsScheduled(); contactStore.loadContactActions() }.map { it.toTask() })
    }

    private fun ContactAction.sendAction(): Boolean {
        // Without a verified user, non-verification actions are dropped and true is returned
        // so the task pipeline can continue.
        val respondent = respondentProvider.provideRespondent()
        // VerifyUser always gets through this check. For example, a SetAttributes action with an
        // unverified respondent and the flag false is removed without a network call.
        if (this !is ContactAction.VerifyUser && !respondent.isVerified && !lastVerificationSuccessful) {
            removeContactAction()
            return true
        }

        // Any exception from an API call is caught here, and onSendFailure decides whether the
        // task counts as done.
        return try {
            when (this) {
                is ContactAction.VerifyUser -> verifyUser()
                is ContactAction.SetAttributes -> sendAttributes()
                is ContactAction.InvokeEvent -> sendEvents()
                is ContactAction.SurveyInteraction -> sendSurveyInteraction()
            }
            onSendSuccess()
            true
        } catch (e: Exception) {
            onSendFailure(e)
        }
    }

    private fun ContactAction.onSendSuccess() {
        removeContactAction()
    }

    private fun ContactAction.onSendFailure(exception: Exception): Boolean {
        logger.logException("Failed to process ${this::class.java.simpleName} action", exception)

        // A 409 clears user data first. Whether the action is also dropped is decided separately
        // by shouldNeverTryAgain.
        if (exception.isHttpConflict()) {
            logger.log("Received HTTP 409 Conflict, logging out user")
            logoutUser()
        }

        // An HttpException that is not a server error is final: the action is removed and true is
        // returned. Server errors and non-HTTP exceptions return false and leave the action
        // stored.
        return if (exception.shouldNeverTryAgain()) {
            removeContactAction()
            // A permanently rejected verification clears the flag. Later non-verification actions
            // are then dropped unless the respondent is verified.
            if (this is ContactAction.VerifyUser) {
                lastVerificationSuccessful = false
            }
            true
        } else {
            false
        }
    }

    private fun loadContactActions(): List<ContactAction> = withStoreLock {
        contactStore.loadContactActions()
    }

    private fun ContactAction.saveContactAction() = withStoreLock {
        contactStore.saveContactAction(this)
    }

    private fun ContactAction.removeContactAction() = withStoreLock {
        contactStore.removeContactAction(this)
    }

    private fun ContactAction.VerifyUser.verifyUser() {
        logger.log("User verification started")
        // If this call throws, neither the verification time nor the flag is written.
        contactsApi.verifyUser(request = this.toRequestBody())

        withStoreLock {
            contactStore.saveRespondentVerificationTime(timestamp = timestampProvider.currentTimeMillis())
        }
        lastVerificationSuccessful = true

        logger.log("User verification success")
    }

    private fun ContactAction.SetAttributes.sendAttributes() {
        logger.log("Sending attributes")
        contactsApi.sendUserAttributes(request = this.toRequestBody())
        logger.log("Attributes sent successfully")
    }

    private fun ContactAction.InvokeEvent.sendEvents() {
        logger.log("Sending events")
        contactsApi.sendUserEvents(request = this.toRequestBody())
        logger.log("Events sent successfully")
    }

    private fun ContactAction.SurveyInteraction.sendSurveyInteraction() {
        logger.log("Sending survey interaction")
        contactsApi.sendSurveyInteractions(request = this.toRequestBody())
        logger.log("Survey interaction sent successfully")
    }

    private fun Exception.shouldNeverTryAgain(): Boolean {
        return this is HttpException && !this.isServerError()
    }

    private fun Exception.isHttpConflict(): Boolean {
        return this is HttpException && responseCode == 409
    }

    /**
     * The steps run in a fixed order: logout on a credential switch, merge, verification, then
     * attributes. For example, with saved id "a" and key "k", an update with id "b" logs out,
     * builds credentials b/k and enqueues VerifyUser. The other updated traits then pass the
     * pending-verification check, because addContactAction has already saved that VerifyUser.
     */
    override fun updateUserTraits(updatedTraits: List<UserTrait>, savedTraits: List<UserTrait>) {
        if (shouldLogout(updatedTraits, savedTraits)) {
            logoutUser()
        }

        val currentTraits = savedTraits.updatedWith(updatedTraits)
        val credentials = currentTraits.getCredentialsFrom()
        // Both id and key must be present and not cleared after the merge, otherwise nothing is
        // enqueued.
        if (credentials == null) {
            logger.log("User credentials missing, skipping update")
            return
        }

        // Verification is enqueued whenever the update carries a non-cleared id or key, even if it
        // equals the saved value.
        if (updatedTraits.anyCredentialProvided()) {
            enqueueUserVerification(respondentProvider.provideRespondent(), credentials)
        }

        // The respondent is read again after a possible logout and enqueue, rather than reusing an
        // earlier value.
        val updatedRespondent = respondentProvider.provideRespondent()
        val updatedTraitsWithoutCredentials = updatedTraits.withoutCredentials()
        if (updatedTraitsWithoutCredentials.isNotEmpty() &&
            (updatedRespondent.isVerified || hasPendingVerification())
        ) {
            enqueueUserAttributes(
                respondent = updatedRespondent,
                credentials = credentials,
                updatedTraits = updatedTraitsWithoutCredentials
            )
        }
    }

    /**
     * Loads every stored action under the lock on each call.
     */
    private fun hasPendingVerification(): Boolean {
        return loadContactActions().any { it is ContactAction.VerifyUser }
    }

    override fun addEvent(event: ActiveEvent) {
        val respondent = respondentProvider.provideRespondent()
        // Events need a verified respondent or a queued VerifyUser. Survey interactions below
        // accept only the first.
        if (!respondent.isVerified && !hasPendingVerification()) {
            return
        }

        val credentials = userTraitsProvider.provideUserTraits().getCredentialsFrom() ?: return
        enqueueUserEvent(respondent, credentials, event)
    }

    override fun addSurveyInteraction(interaction: ContactAction.SurveyInteraction.Interaction) {
        val respondent = respondentProvider.provideRespondent()
        // A pending verification is not enough here, so interactions from a not-yet-verified user
        // are discarded.
        if (!respondent.isVerified) {
            return
        }

        val credentials = userTraitsProvider.provideUserTraits().getCredentialsFrom() ?: return
        enqueueSurveyInteraction(respondent, credentials, interaction)
    }

    private fun enqueueUserVerification(respondent: Respondent, credentials: Credentials) {
        addContactAction(
            ContactAction.VerifyUser(
                userId = credentials.userId,
                userKey = credentials.userKey,
                respondentUuid = respondent.uuid
            )
        )
    }

    private fun enqueueUserAttributes(
        respondent: Respondent,
        credentials: Credentials,
        updatedTraits: List<UserTrait>
    ) {
        // Traits are split into actions of at most 100. For example, 250 traits give chunks of
        // 100, 100 and 50, which become three SetAttributes actions saved and scheduled in that
        // order.
        if (updatedTraits.size <= 100) {
            addContactAction(createAttributesAction(respondent, credentials, updatedTraits))
        } else {
            updatedTraits
                .asSequence()
                .chunked(100)
                .map { updatedTraitsChunk ->
                    createAttributesAction(respondent, credentials, updatedTraitsChunk)
                }
                .forEach {
                    addContactAction(it)
                }
        }
    }

    private fun createAttributesAction(
        respondent: Respondent,
        credentials: Credentials,
        traits: List<UserTrait>
    ) = ContactAction.SetAttributes(
        userId = credentials.userId,
        userKey = credentials.userKey,
        respondentUuid = respondent.uuid,
        traits.map { traitChunk -> ContactAction.SetAttributes.Attribute(traitChunk.key, traitChunk.value) }
    )

    private fun addContactAction(action: ContactAction) {
        // The action is saved before it is scheduled, so hasPendingVerification and
        // syncCachedActions can already see it, and the task's removal finds a stored entry.
        action.saveContactAction()
        taskScheduler.schedule(action.toTask())
    }

    private fun enqueueUserEvent(
        respondent: Respondent,
        credentials: Credentials,
        event: ActiveEvent
    ) {
        val invokeEvent = ContactAction.InvokeEvent(
            userId = credentials.userId,
            userKey = credentials.userKey,
            respondentUuid = respondent.uuid,
            events = listOf(
                ContactAction.InvokeEvent.Event(
                    name = event.name,
                    timestampSeconds = event.invokeTimeMs / 1000
                )
            ),
            sortedOnBackend = false
        )
        eventsThrottle.enqueue(invokeEvent)
    }

    private fun enqueueSurveyInteraction(
        respondent: Respondent,
        credentials: Credentials,
        interaction: ContactAction.SurveyInteraction.Interaction
    ) {
        addContactAction(
            ContactAction.SurveyInteraction(
                userId = credentials.userId,
                userKey = credentials.userKey,
                respondentUuid = respondent.uuid,
                interactions = listOf(interaction)
            )
        )
    }

    /**
     * Logout needs both a changed credential and a saved, non-cleared id and key. For example,
     * with saved id "a" and key "k", an update with id "a" changes nothing, so there is no logout.
     */
    private fun shouldLogout(updatedTraits: List<UserTrait>, savedTraits: List<UserTrait>): Boolean {
        val updatedUserId = updatedTraits.findUserIdTrait()
        val updatedUserKey = updatedTraits.findUserKeyTrait()
        val savedUserId = savedTraits.findUserIdTrait()
        val savedUserKey = savedTraits.findUserKeyTrait()

        // A credential that is missing from the update never counts as changed. One present but
        // absent from saved does count, though bothSaved is then false.
        val hasAnyCredentialChanged = (updatedUserId != null && updatedUserId.value != savedUserId?.value) ||
                (updatedUserKey != null && updatedUserKey.value != savedUserKey?.value)

        val bothSaved = savedUserId != null && !savedUserId.hasClearedValue() &&
                savedUserKey != null && !savedUserKey.hasClearedValue()

        return hasAnyCredentialChanged && bothSaved
    }

    private fun logoutUser() {
        withStoreLock {
            contactStore.clearUserData()
        }
        logger.log("User logged out")
    }

    override fun isUserVerified(): Boolean {
        return respondentProvider.provideRespondent().isVerified
    }

    override suspend fun checkBackendTargeting(
        surveysSatisfiedLocally: List<Survey>
    ): BackendTargetingResult {
        // With actions still queued, wait for the events throttle to flush and for a barrier task
        // scheduled after them to run before asking the backend.
        if (loadContactActions().isNotEmpty()) awaitPendingActions()

        // Throws IllegalStateException when either credential is missing or cleared.
        val credentials = userTraitsProvider.provideUserTraits().getCredentialsFrom()
            ?: error("User credentials are missing")

        val respondent = respondentProvider.provideRespondent()

        val surveyUuids = surveysSatisfiedLocally.map { it.id }
        // Audience ids are pooled across all surveys and deduplicated, so a shared audience is
        // sent once.
        val audienceIds = surveysSatisfiedLocally
            .flatMap { it.audiences }
            .map { it.id }
            .distinct()

        val request = BackendTargetingRequestBody(
            user = ContactsApiModels.User(userId = credentials.userId, userKey = credentials.userKey),
            respondent = ContactsApiModels.Respondent(uuid = respondent.uuid),
            surveyUuids = surveyUuids,
            audienceIds = audienceIds,
        )

        // Only the network call moves to the IO dispatcher; the store reads above run on the
        // caller's context.
        return withContext(ioDispatcher) {
            contactsApi.checkBackendTargeting(request = request)
        }
    }

    private suspend fun awaitPendingActions() {
        logger.log("Delaying backend targeting until pending actions are sent")
        // The throttle is flushed before the barrier is scheduled, so events it held are queued
        // ahead of the barrier.
        eventsThrottle.awaitNextFlush()
        val barrier = CompletableDeferred<Unit>()
        // The barrier task sends nothing. It returns the result of complete, which is true the
        // first time, and barrier.await suspends until the scheduler runs it.
        taskScheduler.schedule(object : QueueTask {
            override suspend fun run(): Boolean {
                return barrier.complete(Unit)
            }
        })
        barrier.await()
    }

    /**
     * A cleared value is treated as absent, so both traits must hold real values.
     */
    private fun List<UserTrait>.getCredentialsFrom(): Credentials? {
        val userId = findUserIdTrait()?.takeUnless { it.hasClearedValue() } ?: return null
        val userKey = findUserKeyTrait()?.takeUnless { it.hasClearedValue() } ?: return null
        return Credentials(userId = userId.value, userKey = userKey.value)
    }

    private fun List<UserTrait>.anyCredentialProvided(): Boolean {
        // Unlike getCredentialsFrom, one usable credential is enough.
        val userIdProvided = (findUserIdTrait()?.takeUnless { it.hasClearedValue() }) != null
        val userKeyProvided = (findUserKeyTrait()?.takeUnless { it.hasClearedValue() }) != null
        return userIdProvided || userKeyProvided
    }

    override fun clear() {
        // The scheduler is cleared before the store data, so tasks queued before this call are
        // dropped along with the stored actions.
        taskScheduler.clear()
        logoutUser()
    }

    private fun List<UserTrait>.findUserIdTrait(): UserTrait? = find { trait ->
        trait.key == "user_id"
    }

    private fun List<UserTrait>.findUserKeyTrait(): UserTrait? = find { trait ->
        trait.key == "user_key"
    }

    private fun List<UserTrait>.withoutCredentials(): List<UserTrait> = filter { trait ->
        trait.key != "user_id" && trait.key != "user_key"
    }

    /**
     * Each call wraps sendAction in a new task, and the scheduler receives its Boolean result.
     */
    private fun ContactAction.toTask(): QueueTask = object : QueueTask {
        override suspend fun run(): Boolean {
            return sendAction()
        }
    }

    /**
     * The lock is the contactStore instance itself, so other code synchronizing on that same
     * object is serialized with these calls.
     */
    private fun <T> withStoreLock(block: () -> T): T = synchronized(contactStore) { block() }

    /**
     * Built only from non-cleared user_id and user_key trait values.
     */
    private data class Credentials(val userId: String, val userKey: String)

}

/*
 * Turns calls on a carrier backend and an access-token repository into the callback-based Backend
 * interface. Each asynchronous method passes one call, along with the shared scope and callback
 * executor, to withCallback or withCompletableCallback. Shorter overloads fill in empty analytics
 * Bundles and default values, then forward to the fullest overload. Token and login checks also
 * have synchronous forms that read the repository directly. listenIsLoggedIn subscribes to
 * repository changes and reports only logged-in/logged-out transitions.
 */
package unified.vpn.sdk

import android.os.Bundle
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope

/**
 * callbackExecutor goes to the wrapper helpers and is also used directly in listenIsLoggedIn to
 * deliver change notifications.
 */
internal class BackendImpl(
    private val carrierBackend: CarrierBackend,
    private val accessTokenRepository: AccessTokenRepository,
    private val callbackExecutor: Executor,
    private val scope: CoroutineScope
) : Backend {

    /**
     * The other two login overloads forward here, passing a new empty Bundle for each argument
     * they lack.
     */
    override fun login(auth: AuthMethod, extras: Bundle, analyticsExtras: Bundle, callback: Callback<User>) {
        withCallback(scope, callbackExecutor, callback) {
            return@withCallback carrierBackend.login(auth, extras, analyticsExtras)
        }
    }

    override fun login(auth: AuthMethod, extras: Bundle, callback: Callback<User>) {
        return login(auth, extras, Bundle(), callback)
    }

    override fun login(auth: AuthMethod, callback: Callback<User>) {
        return login(auth, Bundle(), Bundle(), callback)
    }

    override fun logout(analyticsExtras: Bundle, callback: CompletableCallback) {
        withCompletableCallback(scope, callbackExecutor, callback) {
            return@withCompletableCallback carrierBackend.logout(analyticsExtras)
        }
    }

    override fun logout(callback: CompletableCallback) {
        return logout(Bundle(), callback)
    }

    override fun currentUser(analyticsExtras: Bundle, callback: Callback<User>) {
        withCallback(scope, callbackExecutor, callback) {
            return@withCallback carrierBackend.currentUser(analyticsExtras)
        }
    }

    override fun currentUser(callback: Callback<User>) {
        return currentUser(Bundle(), callback)
    }

    override fun remainingTraffic(callback: Callback<RemainingTraffic>) {
        return remainingTraffic(Bundle(), callback)
    }

    override fun remainingTraffic(analyticsExtras: Bundle, callback: Callback<RemainingTraffic>) {
        withCallback(scope, callbackExecutor, callback) {
            return@withCallback carrierBackend.remainingTraffic(analyticsExtras)
        }
    }

    override fun locations(connectionType: ConnectionType, analyticsExtras: Bundle, callback: Callback<AvailableLocations>) {
        withCallback(scope, callbackExecutor, callback) {
            return@withCallback carrierBackend.locations(connectionType, analyticsExtras)
        }
    }

    override fun locations(connectionType: ConnectionType, callback: Callback<AvailableLocations>) {
        return locations(connectionType, Bundle(), callback)
    }

    /**
     * A purchase with no type uses "google". All three shorter overloads end in the four-argument
     * form.
     */
    override fun purchase(rawJson: String, callback: CompletableCallback) {
        return purchase(rawJson, "google", Bundle(), callback)
    }

    override fun purchase(rawJson: String, analyticsExtras: Bundle, callback: CompletableCallback) {
        return purchase(rawJson, "google", analyticsExtras, callback)
    }

    override fun purchase(rawJson: String, type: String, callback: CompletableCallback) {
        return purchase(rawJson, type, Bundle(), callback)
    }

    override fun purchase(rawJson: String, type: String, analyticsExtras: Bundle, callback: CompletableCallback) {
        withCompletableCallback(scope, callbackExecutor, callback) {
            return@withCompletableCallback carrierBackend.purchase(rawJson, type, analyticsExtras)
        }
    }

    override fun deletePurchase(purchaseId: Int, analyticsExtras: Bundle, callback: CompletableCallback) {
        withCompletableCallback(scope, callbackExecutor, callback) {
            return@withCompletableCallback carrierBackend.deletePurchase(purchaseId, analyticsExtras)
        }
    }

    override fun deletePurchase(purchaseId: Int, callback: CompletableCallback) {
        return deletePurchase(purchaseId, Bundle(), callback)
    }

    override fun getAccessToken(callback: Callback<String>) {
        withCallback(scope, callbackExecutor, callback) {
            return@withCallback accessTokenRepository.getAccessToken()
        }
    }

    /**
     * Runs on the caller's thread with no wrapper. The nullable return type lets callers see that
     * no token is available.
     */
    override fun getAccessToken(): String? {
        return accessTokenRepository.getAccessToken()
    }

    override fun isLoggedIn(callback: Callback<Boolean>) {
        withCallback(scope, callbackExecutor, callback) {
            // The block's last expression is its result, so no labelled return is needed here.
            accessTokenRepository.isValid()
        }
    }

    override fun isLoggedIn(): Boolean {
        return accessTokenRepository.isValid()
    }

    override fun listenIsLoggedIn(callback: Callback<Boolean>): ObservableSubscription {
        // Only notify the callback when the logged-in state actually changes
        var lastValue = isLoggedIn()
        return accessTokenRepository.listen(
            object : ObservableListener {
                // The key is ignored. Any change in the repository leads to a fresh isValid check.
                override fun onChange(key: String) {
                    val value = isLoggedIn()
                    if (lastValue != value) {
                        // The result is delivered on callbackExecutor rather than on the thread
                        // that called onChange.
                        callbackExecutor.execute {
                            callback.success(value)
                        }
                    }
                    // Because the local var is captured, this update carries over to the next
                    // onChange call.
                    lastValue = value
                }
            }
        )
    }
}

/*
 * Debug hooks that change SDK state directly: they toggle fallback URLs, clear stored URL rotator
 * stats, replace a carrier's access token, and move a carrier's credential expiry or swap its
 * stored user name and password. Each method looks up its dependencies from DepsLocator when it is
 * called, so UnifiedSdkDeps.configure must have registered them first. Only setUseFallbackUrls
 * does its work in a coroutine; the other methods make their storage calls directly on the
 * caller's thread.
 */
package unified.vpn.sdk

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UnifiedSdkDebug {

    companion object {
        private val LOGGER = Logger.create("UnifiedSdkDebug")
    }
    /**
     * Scope on the IO dispatcher with no link to any lifecycle; this class launches coroutines
     * into it but never cancels them.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    fun setUseFallbackUrls(use: Boolean) {
        LOGGER.debug("#DEBUG setUseFallbackUrls: %s", use)
        val unifiedSdkConfigSource = DepsLocator.instance().provide(UnifiedSdkConfigSource::class.java)
        // The write runs asynchronously, so the setting may not yet be applied when this method
        // returns.
        scope.launch {
            unifiedSdkConfigSource.setUseFallbackUrls(use)
        }
    }

    fun clearUrlRotatorStats() {
        val reportUrlPrefs = DepsLocator.instance().provide(ReportUrlPrefs::class.java)
        // ReportUrlPrefs is registered as a singleton and is also passed to the URL rotator
        // factory and telemetry provider in UnifiedSdkDeps, so those objects see the same cleared
        // state.
        reportUrlPrefs.clear()
    }

    fun updateAccessToken(carrierId: String, token: String) {
        LOGGER.debug("#DEBUG updateAccessToken: %s", carrierId)
        val keyValueStorage = DepsLocator.instance().provide(KeyValueStorage::class.java)
        // A new repository is built on each call for the given carrierId and writes through the
        // shared KeyValueStorage.
        val partnerTokenRepository = AccessTokenRepository(keyValueStorage, carrierId)
        partnerTokenRepository.store(token)
    }

    fun expireCredentials(carrierId: String) {
        LOGGER.debug("#DEBUG expireCredentials: %s", carrierId)
        val keyValueStorage = DepsLocator.instance().provide(KeyValueStorage::class.java)
        // The key is carrierId + "_" + this suffix, so each carrier has its own expiry entry.
        val expirationDateSuffix = "com.anchorfree.hydrasdk.credentials.EXP_DATE"
        val oldValue = 30

        // Stores the current time minus 30 minutes in milliseconds; at now = 10_000_000 the stored
        // value is 10_000_000 - 1_800_000 = 8_200_000, which is already in the past.
        keyValueStorage.edit().putLong(
            carrierId + "_" + expirationDateSuffix,
            System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(oldValue.toLong()),
        ).apply()
    }

    fun notExpireCredentials(carrierId: String) {
        LOGGER.debug("#DEBUG notExpireCredentials: %s", carrierId)
        val keyValueStorage = DepsLocator.instance().provide(KeyValueStorage::class.java)
        val expirationDateSuffix = "com.anchorfree.hydrasdk.credentials.EXP_DATE"
        val notOldValue = 30

        // Mirrors expireCredentials but adds the offset: now + 1_800_000 ms, 30 minutes ahead.
        keyValueStorage.edit().putLong(
            carrierId + "_" + expirationDateSuffix,
            System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(notOldValue.toLong()),
        ).apply()
    }

    fun expireCredentialsUserNamePassword(carrierId: String, userName: String, password: String) {
        LOGGER.debug("#DEBUG expireCredentialsUserNamePassword: %s username: %s", carrierId, userName)

        val keyValueStorage = DepsLocator.instance().provide(KeyValueStorage::class.java)
        val credentialsStorage = CredentialsStorage(keyValueStorage, carrierId)
        val oldCreds = credentialsStorage.credentials()
        if (oldCreds != null) {
            // Copies every stored field except user name and password, which are replaced;
            // createTime and expireTime are carried over unchanged.
            credentialsStorage.store(
                PartnerApiCredentials(
                    oldCreds.protocol,
                    userName,
                    password,
                    oldCreds.cert,
                    oldCreds.ipaddr,
                    oldCreds.openVpnCert,
                    oldCreds.clientIp,
                    oldCreds.createTime,
                    oldCreds.expireTime,
                    oldCreds.hydraCert,
                    oldCreds.userCountry,
                    oldCreds.userCountryRegion,
                    oldCreds.servers,
                    oldCreds.proxy,
                    oldCreds.config,
                    oldCreds.hydraRoutes,
                )
            )
        } else {
            // Nothing is written when no credentials are stored yet, so the call has no effect for
            // that carrier.
            LOGGER.debug("#DEBUG expireCredentialsUserNamePassword stored creds are empty. Connect first time")
        }
    }
}

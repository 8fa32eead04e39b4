/*
 * Loads config data with a fresh partner token in up to three attempts. A 401 reply resets the
 * token and retries. Thrown errors are logged and retried. A network failure or an empty token
 * returns null.
 */
package unified.vpn.sdk

internal class ConfigDataLoaderUseCase constructor(
    private val logger: Logger,
    private val validTokenUseCase: ValidTokenUseCase,
    private val tokenApi: PartnerApi
) {

    suspend fun load(
        params: Map<String, String>,
        analyticsBundle: Map<String, String>,
        sectionVersions: Map<String, String>
    ): ConfigDataResponse? {
        // return@repeat ends only the current attempt, so the loop moves on to the next one.
        repeat(3) {
            try {
                val tokenResult = validTokenUseCase.refreshToken(analyticsBundle)
                if (tokenResult.exceptionOrNull() is NetworkRelatedException) {
                    return null
                }
                // A refresh failure that is not network related becomes an empty token, which
                // returns null below.
                tokenResult.getOrDefault("")
                    .also { token ->
                        if (token.isEmpty()) {
                            return null
                        }
                        val result = tokenApi.configCheck(
                            token,
                            sectionVersions,
                            params,
                            analyticsBundle.toMap()
                        )
                        result.exceptionOrNull()?.let {
                            if (it is NetworkRelatedException) {
                                return null
                            }
                            if (it is PartnerApiException && it.code == 401) {
                                validTokenUseCase.reset()
                                return@repeat
                            }
                        }
                        result.getOrNull()?.let { return it }
                        // Any other error, or a success with a null body, goes on to the next
                        // attempt.
                        return@repeat
                    }
            } catch (e: Throwable) {
                logger.error(e)
            }
        }
        // Reached once all three attempts have failed.
        return null
    }

}

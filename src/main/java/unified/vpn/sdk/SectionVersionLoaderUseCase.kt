/*
 * Fetches one section version through the partner API and passes the returned stream to
 * SectionStoreUseCase, which yields its text or a stored file path.
 */
package unified.vpn.sdk

class SectionVersionLoaderUseCase(
    private val tokenApi: PartnerApi,
    private val sectionStoreUseCase: SectionStoreUseCase,
) {

    /**
     * A failed request also returns null, the same as a storage failure.
     */
    suspend fun load(file: Boolean, meta: ConfigSectionMeta, analyticsBundle: Map<String, String>, section: String, version: String): String? {
        return tokenApi.configGet(
            meta,
            section,
            version,
            analyticsBundle,
        ).fold(
            onSuccess = { result ->
                // Storage failures are reported as a missing section
                runCatching { sectionStoreUseCase.store(section, version, file, result) }.getOrNull()
            },
            onFailure = { null }
        )
    }
}

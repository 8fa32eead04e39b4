/*
 * Brings locally stored config sections up to date against a map of section versions, with all
 * storage keyed by the request's parameter hash. A section whose stored version already matches
 * only gets its time refreshed. Otherwise its content comes from sectionsData when given, or else
 * from the version loader, and version, time and data are then written together. Each section is
 * handled inside its own try block.
 */
package unified.vpn.sdk

internal class SectionsFetcherUseCase(
    private val sectionVersionLoaderUseCase: SectionVersionLoaderUseCase,
    private val configStorageRepository: ConfigStorageRepository,
) {
    suspend fun loadSections(
        time: Long,
        data: RequestData,
        analyticsBundle: Map<String, String>,
        sectionsVersions: Map<String, String>,
        sectionsData: Map<String, String>,
    ) {
        for ((section, version) in sectionsVersions.entries) {
            try {
                val storageVersion = configStorageRepository.getSectionVersion(data.paramsHash(), section)
                val meta = configStorageRepository.getSectionMeta(data.paramsHash(), section)
                // Versions are compared as plain strings, so any difference, not just a newer one,
                // counts as stale.
                if (storageVersion == version) {
                    configStorageRepository.updateSectionTime(data.paramsHash(), section, time)
                } else {
                    if (sectionsData[section] == null) {
                        // The section's flag in data.sections is the loader's file flag; a
                        // section absent from it is stored as text.
                        val isEndabled = data.sections[section] ?: false
                        val config = sectionVersionLoaderUseCase.load(
                            section = section,
                            version = version,
                            meta = meta,
                            analyticsBundle = analyticsBundle,
                            file = isEndabled
                        )
                        // A null config leaves the stored version unchanged, so the versions still
                        // differ on the next call and the section is fetched again.
                        if (config != null) {
                            configStorageRepository.updateSectionVersion(data.paramsHash(), section, version)
                            configStorageRepository.updateSectionTime(data.paramsHash(), section, time)
                            saveSection(data.paramsHash(), section, config)
                        }
                    } else {
                        // Supplied data skips the loader and its stored meta entirely.
                        configStorageRepository.updateSectionVersion(data.paramsHash(), section, version)
                        configStorageRepository.updateSectionTime(data.paramsHash(), section, time)
                        // The non-null assertion holds because the check above found this key
                        // present.
                        saveSection(data.paramsHash(), section, sectionsData[section]!!)
                    }
                }
            } catch (e: Throwable) {
                // A section that fails to load is skipped so the remaining ones are still processed.
            }
        }
    }

    private suspend fun saveSection(
        paramsHash: String,
        section: String,
        sectionConfig: String
    ) {
        configStorageRepository.updateSectionData(paramsHash, section, sectionConfig)
    }
}

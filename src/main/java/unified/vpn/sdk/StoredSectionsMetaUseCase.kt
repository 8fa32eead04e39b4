/*
 * Loads and saves per-section metadata in ConfigStorageRepository for one params value, with one
 * repository call per section.
 */
package unified.vpn.sdk

internal class StoredSectionsMetaUseCase(private val configStorageRepository: ConfigStorageRepository) {
    suspend fun load(params: String, sectionDescriptors: List<String>): Map<String, ConfigSectionMeta> {
        return sectionDescriptors.associateWith {
            configStorageRepository.getSectionMeta(params, it)
        }
    }

    suspend fun save(params: String, data: Map<String, ConfigSectionMeta>) {
        // Writes entries one by one, so sections absent from the map keep their stored metadata.
        data.forEach {
            configStorageRepository.updateSectionMeta(params, it.key, it.value)
        }
    }
}

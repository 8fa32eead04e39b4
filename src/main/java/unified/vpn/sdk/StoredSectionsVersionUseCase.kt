/*
 * Builds, for each section key of a request, a StoredSectionInfo from the version and time stored
 * under that request's params hash.
 */
package unified.vpn.sdk

internal class StoredSectionsVersionUseCase(private val configStorageRepository: ConfigStorageRepository) {
    suspend fun load(data: RequestData): Map<String, StoredSectionInfo> {
        return data.sectionKeys().associateWith {
            StoredSectionInfo(
                configStorageRepository.getSectionVersion(data.paramsHash(), it),
                configStorageRepository.getSectionTime(data.paramsHash(), it))
        }
    }
}

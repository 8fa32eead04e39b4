/*
 * Reads and deletes stored section payloads and the saved request list in ConfigStorageRepository,
 * keyed by params hash and section name.
 */
package unified.vpn.sdk

internal class StoredSectionsDataUseCase(private val configStorageRepository: ConfigStorageRepository) {
    suspend fun load(paramsHash: String, sectionDescriptors: List<String>): Map<String, String?> {
        // Each descriptor becomes a map key, so duplicate descriptors collapse to one entry.
        return sectionDescriptors.associateWith {
            configStorageRepository.getSectionData(paramsHash, it)
        }
    }

    suspend fun loadRequests(): List<RequestData> = configStorageRepository.loadRequests()

    suspend fun clearSectionData(paramsHash: String, section: String) {
        configStorageRepository.deleteSectionData(paramsHash, section)
    }

    suspend fun clearSectionsData() {
        loadRequests().forEach { requestData ->
            requestData.sectionKeys().forEach { sectionName ->
                clearSectionData(requestData.paramsHash(), sectionName)
            }
        }
        // Emptying the request list must come last, since those saved requests name the sections
        // to delete.
        updateRequests(emptyList())
    }

    suspend fun updateRequests(data: List<RequestData>) {
        configStorageRepository.saveRequests(data)
    }
}

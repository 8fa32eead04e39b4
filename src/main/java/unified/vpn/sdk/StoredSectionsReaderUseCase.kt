/*
 * Combines stored payloads and metadata for the same params hash and descriptors into a
 * SectionList, with one SectionData per descriptor.
 */
package unified.vpn.sdk

internal class StoredSectionsReaderUseCase(
    private val storedSectionsDataUseCase: StoredSectionsDataUseCase,
    private val storedSectionsMetaUseCase: StoredSectionsMetaUseCase,
) {
    suspend fun read(paramsHash: String, sectionDescriptors: List<String>): SectionList {
        val data = storedSectionsDataUseCase.load(paramsHash, sectionDescriptors)
        val meta = storedSectionsMetaUseCase.load(paramsHash, sectionDescriptors)

        return SectionList(data.mapValues {
            // Falls back to an empty id list when the meta map has no entry for the key.
            SectionData(it.key, it.value, meta[it.key]?.let { meta -> SectionMeta(meta.ids) }
                ?: SectionMeta(listOf()))
        })
    }
}

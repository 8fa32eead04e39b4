package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

/**
 * Wraps the map parsed from "sections_map"; lookups are by section name, so each key must match a
 * descriptor's sectionName.
 */
data class SectionList(
    @SerializedName("sections_map") private val sectionsMap: Map<String, SectionData>
) {

    /**
     * Get section data by descriptor
     */
    fun getSection(sectionDescriptor: SectionDescriptor): SectionData? {
        // Returns null when no section with that name is present.
        return sectionsMap[sectionDescriptor.sectionName]
    }

    /**
     * Get all available sections
     */
    fun getAllSections(): Map<String, SectionData> = sectionsMap

    /**
     * Check if sections list is empty
     */
    fun isEmpty(): Boolean = sectionsMap.isEmpty()
}

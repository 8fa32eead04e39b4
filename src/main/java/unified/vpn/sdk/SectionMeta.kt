/*
 * Holds the list of id strings read from the JSON key ids.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

data class SectionMeta(
    @SerializedName("ids") val ids: List<String>,
)

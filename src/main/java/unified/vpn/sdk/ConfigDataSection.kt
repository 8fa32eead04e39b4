/*
 * Gson-mapped config section. The JSON key config fills data, and every field is nullable.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

data class ConfigDataSection(
    @SerializedName("error")
    val error: String?,
    @SerializedName("version")
    val version: String?,
    @SerializedName("config")
    val data: SerializableStringData?,
    @SerializedName("ids")
    val ids: List<String>?
)

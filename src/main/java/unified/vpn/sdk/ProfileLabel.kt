/*
 * Gson-mapped label whose description getter turns null into empty text.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

data class ProfileLabel(
    @SerializedName("description")
    private val description: String?,
) {
    fun getDescription(): String {
        return description ?: ""
    }
}

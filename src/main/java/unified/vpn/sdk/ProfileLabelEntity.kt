/*
 * Gson-mapped label entity holding the raw, possibly null description.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

data class ProfileLabelEntity(
        @SerializedName("description")
        val description: String?
)

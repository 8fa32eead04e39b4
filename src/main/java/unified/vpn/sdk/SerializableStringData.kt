/*
 * Wraps one nullable string with data-class equality, copy and toString.
 */
package unified.vpn.sdk

data class SerializableStringData(
    val data: String?
)

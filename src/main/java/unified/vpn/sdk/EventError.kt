/*
 * Carries an error message, a numeric code and details together.
 */
package unified.vpn.sdk

internal data class EventError(
    val error: String,
    val code: Int,
    val details: String
)

/*
 * Carries tracking parameters, domain map and start error into connection-start reporting.
 */
package unified.vpn.sdk

internal data class ReportingInfo(
    val trackingData: Map<String, String>,
    val domainMap: Map<String, String>,
    val exception: Exception?
)

// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: the states of the VPN. Vpn goes
// IDLE -> CONNECTING_CREDENTIALS -> CONNECTING_PERMISSIONS -> CONNECTING_VPN -> CONNECTED or
// PAUSED on start, and DISCONNECTING -> IDLE on stop; UNKNOWN and ERROR are never reached here.
package unified.vpn.sdk;

/**
 * Plain constants, with no fields or methods.
 */
public enum VpnState {
    UNKNOWN,
    IDLE,
    CONNECTING_CREDENTIALS,
    CONNECTING_PERMISSIONS,
    CONNECTING_VPN,
    CONNECTED,
    PAUSED,
    DISCONNECTING,
    ERROR
}

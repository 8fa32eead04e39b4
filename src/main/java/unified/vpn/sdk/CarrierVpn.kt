/*
 * Drives a remote VPN service through start, restart, stop and config updates. Each call builds a
 * session request from the session config and client info, turns it into a bundle and passes it to
 * the remote service. Start, restart and stop first reset the manual-connect timestamp to 0. Start
 * and restart also check the remote state first.
 */
package unified.vpn.sdk

class CarrierVpn(
    private val hydraVPN: RemoteVpnSuspend,
    private val credentialsRepository: CredentialsRepository,
    private val clientInfo: ClientInfo,
    private val configSource: UnifiedSdkConfigSource,
    private val switcherParametersReader: SwitcherParametersReader,
    private val vpnCredentialsSerializer: VpnCredentialsSerializer
) {
    suspend fun start(
        sessionConfig: SessionConfig
    ) {
        configSource.updateManualConnectTs(0L)
        // Start is allowed only from IDLE or ERROR. Any other state, such as CONNECTED, throws
        // before a request is built.
        filterState(VpnState.IDLE, VpnState.ERROR)
        performStart(sessionConfig)
    }

    private suspend fun performStart(sessionConfig: SessionConfig) {
        val carrierSession = switcherParametersReader.createVpnSessionRequest(
            sessionConfig,
            null,
            clientInfo,
            "5.6.0",
            null,
            null,
            false,
            false,
        )
        // The last start is saved before the bundle is sent, so it stays recorded even if startVpn
        // then throws.
        configSource.saveLastStart(sessionConfig, clientInfo)
        val vpnStartData = vpnCredentialsSerializer.sessionToBundle(carrierSession)
        hydraVPN.startVpn(vpnStartData)
    }

    suspend fun getStartTimestamp() = hydraVPN.getStartVpnTimestamp()

    suspend fun restart(sessionConfig: SessionConfig) {
        configSource.updateManualConnectTs(0L)
        // Restart proceeds only from CONNECTED. Unlike start, it does not save the last start.
        filterState(VpnState.CONNECTED)
        val carrierSession = switcherParametersReader.createVpnSessionRequest(
            sessionConfig, null, clientInfo, "5.6.0",
            null, null, false, false,
        )
        val vpnStartData = vpnCredentialsSerializer.sessionToBundle(carrierSession)
        hydraVPN.restartVpn(vpnStartData)
    }

    suspend fun stop(reason: String) {
        configSource.updateManualConnectTs(0L)
        hydraVPN.stop(reason)
    }

    suspend fun updateConfig(sessionConfig: SessionConfig) {
        val credentials = credentialsRepository.credentials()
        // Unlike start and restart, this request carries the stored credentials and true as its
        // final flag. It has no state check.
        val carrierSession = switcherParametersReader.createVpnSessionRequest(
            sessionConfig,
            credentials,
            clientInfo,
            "5.6.0",
            null,
            null,
            false,
            true,
        )
        val vpnUpdateData = vpnCredentialsSerializer.sessionToBundle(carrierSession)
        hydraVPN.updateConfig(vpnUpdateData)
    }

    suspend fun startPerformanceTest(ip: String, config: String) {
        hydraVPN.startPerformanceTest(ip, config)
    }

    suspend fun abortPerformanceTest() {
        hydraVPN.abortPerformanceTest()
    }

    fun clear() {

    }

    /**
     * Queries the remote state on each call. With no allowed states passed, every state would be
     * rejected.
     */
    @Throws(WrongStateException::class)
    private suspend fun filterState(vararg allowedTransportStates: VpnState) {
        val currentState = hydraVPN.getState()
        if (currentState !in allowedTransportStates) {
            throw WrongStateException("Wrong state to call start")
        }
    }

    companion object {
        private val LOGGER = Logger.create("CarrierVPN")
    }
}

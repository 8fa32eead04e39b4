/*
 * Keeps a per-carrier cache of remote SDK configuration sections and serves reads from it. The
 * constructor registers the instance on the event bus, and VPN state and carrier login events
 * start a background fetch. Each fetch asks every carrier with a non-blank access token for four
 * config sections and stores the result as JSON in key-value storage. Reads later parse that JSON
 * back and pick out one section, returning null when nothing usable is stored.
 */
package unified.vpn.sdk.config

import com.google.gson.Gson

import kotlin.collections.listOf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unified.vpn.sdk.BusListener
import unified.vpn.sdk.CarrierDepsHolder
import unified.vpn.sdk.CarrierLoginEvent
import unified.vpn.sdk.Config
import unified.vpn.sdk.EventBus
import unified.vpn.sdk.KeyValueStorage
import unified.vpn.sdk.RemoteSdkConfigSource
import unified.vpn.sdk.SectionData
import unified.vpn.sdk.SectionDescriptor
import unified.vpn.sdk.SectionList
import unified.vpn.sdk.VpnState
import unified.vpn.sdk.VpnStateEvent

class RemoteSdkConfigSourceImpl(
    private val gson: Gson,
    private val carrierDepsHolder: CarrierDepsHolder,
    eventBus: EventBus,
    private val keyValueStorage: KeyValueStorage,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) : BusListener, RemoteSdkConfigSource {

    companion object {
        /**
         * Each carrier's cache key is this prefix plus its carrier id, and readAll finds every
         * cached carrier by this prefix.
         */
        const val SDK_CONFIG_CACHE_KEY = "sdk:config:key:"
    }

    /**
     * Holds the running fetch so a new fetch can cancel it first, which keeps one fetch at a time
     * from this instance.
     */
    private var configJob: Job? = null
    /**
     * Starts as UNKNOWN, so the first IDLE event still counts as a change and starts a fetch.
     */
    private var lastState = VpnState.UNKNOWN

    init {
        eventBus.register(this)
    }

    override fun onReceiveEvent(event: Any) {
        // Repeated IDLE events do not refetch: for IDLE then IDLE, only the first differs from
        // lastState.
        if (event is VpnStateEvent) {
            /* fetch every time state changes to idle */
            if (lastState != event.vpnState && event.vpnState == VpnState.IDLE) {
                fetch()
            }
            lastState = event.vpnState
        } else if (event is CarrierLoginEvent) {
            // A carrier login always refetches, whatever the VPN state.
            fetch()
        }
    }

    private fun fetch() {
        configJob?.cancel()
        configJob = scope.launch {
            carrierDepsHolder.backends.forEach { entry ->
                val token = entry.value.accessToken()
                // Carriers with a blank token, or with no entry in configs, are skipped.
                if (token.isNotBlank()) {
                    val config = carrierDepsHolder.configs[entry.key] ?: return@forEach
                    loadConfigData(entry.key, config)
                }
            }
        }
    }

    private suspend fun loadConfigData(
        carrierId: String,
        config: Config
    ) {

        // failures while fetching or caching are ignored
        kotlin.runCatching {
            // Requests four sections in one call, with an empty map as the second argument.
            val sectionList = config.fetch(
                listOf(
                    RemoteSdkConfigSource.sdkConfigSection,
                    RemoteSdkConfigSource.fireshieldConfigSection,
                    RemoteSdkConfigSource.cnlConfigSection,
                    RemoteSdkConfigSource.bplConfigSection
                ),
                mapOf()
            )
            // Overwrites this carrier's previous cache entry; if the fetch throws, the old entry
            // is kept.
            keyValueStorage
                .edit()
                .putString(
                    SDK_CONFIG_CACHE_KEY + carrierId,
                    gson.toJson(sectionList as SectionList)
                )
                .apply()
        }
    }

    override suspend fun read(carrier: String, section: SectionDescriptor): SectionData? =
        withContext(
            Dispatchers.IO
        ) {
            // A carrier with nothing cached reads as an empty string, which gives null.
            safeReadContent(
                keyValueStorage.getString(SDK_CONFIG_CACHE_KEY + carrier, ""),
                section
            )
        }


    override suspend fun readAll(section: SectionDescriptor): List<SectionData> =
        withContext(Dispatchers.IO) {
            // mapNotNull drops carriers whose cache is blank, fails to parse, or yields no
            // section.
            keyValueStorage
                .keysForPrefix(SDK_CONFIG_CACHE_KEY)
                .mapNotNull {
                    safeReadContent(
                        keyValueStorage.getString(it, ""),
                        section
                    )
                }
        }

    private fun safeReadContent(content: String, section: SectionDescriptor): SectionData? {
        if (content.isBlank())
            return null

        // Malformed JSON gives null instead of an exception reaching the caller.
        return runCatching {
            gson
                .fromJson(content, SectionList::class.java)
                .getSection(section)
        }.getOrNull()
    }
}

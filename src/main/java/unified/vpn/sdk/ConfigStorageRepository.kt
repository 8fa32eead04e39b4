/*
 * Persists configuration state for one carrier in a key-value store, turning objects into JSON
 * with Gson and scoping every key by the carrier id. Alongside an access token and a whole config,
 * it keeps a list of pending requests. For each params value and section, it also keeps a version
 * string, a timestamp, raw data and metadata. Object reads that are missing or fail to parse give
 * null or an empty list instead of throwing. The token methods run on the caller's thread, and
 * every other public method switches to the IO dispatcher.
 */
package unified.vpn.sdk

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConfigStorageRepository(
    private val storeHelper: KeyValueStorage,
    private val carrierId: String,
    private val gson: Gson
) {

    companion object {
        const val KEY_CONFIG = "unified.vpn.sdk.config.api.raw"
        const val KEY_REQUESTS = "unified.vpn.sdk.config.api.requests:v2"
        const val KEY_ACCESS_TOKEN = "unified.vpn.sdk.config.api.token"
        const val KEY_SECTION_VERSION = "unified.vpn.sdk.config.api.version"
        const val KEY_SECTION_TIME = "unified.vpn.sdk.config.api.time"
        const val KEY_SECTION_DATA = "unified.vpn.sdk.config.api.data"
        const val KEY_SECTION_META = "unified.vpn.sdk.config.api.meta"
    }

    /**
     * Appending the carrier id keeps each carrier's entries apart; with carrier id "abc" the token
     * key becomes "unified.vpn.sdk.config.api.token.abc".
     */
    private val tokenKey
        get() = "$KEY_ACCESS_TOKEN.$carrierId"

    private val configKey: String
        get() = "$KEY_CONFIG.$carrierId"

    private val requestsKey: String
        get() = "$KEY_REQUESTS.$carrierId"

    /**
     * Section keys join prefix, carrier id, params and section with dots, so params "p1" and
     * section "s" give "unified.vpn.sdk.config.api.version.abc.p1.s"; the time, data and meta keys
     * follow the same pattern.
     */
    private fun sectionVersionKey(params: String, section: String) =
        "$KEY_SECTION_VERSION.$carrierId.$params.$section"

    private fun sectionTimeKey(params: String, section: String) =
        "$KEY_SECTION_TIME.$carrierId.$params.$section"

    private fun sectionDataKey(params: String, section: String) =
        "$KEY_SECTION_DATA.$carrierId.$params.$section"

    private fun sectionMetaKey(params: String, section: String) =
        "$KEY_SECTION_META.$carrierId.$params.$section"

    /**
     * Runs synchronously on the calling thread, unlike the config and section methods.
     */
    fun saveTokenData(response: ConfigTokenResponse) {
        val json = gson.toJson(response)
        storeHelper.edit().putString(tokenKey, json).apply()
    }

    fun loadTokenData(): ConfigTokenResponse? {
        // An absent token reads as the empty default, and a parse error is caught, so callers get
        // null rather than an exception.
        val json = storeHelper.getString(tokenKey, "")
        return runCatching {
            gson.fromJson(json, ConfigTokenResponse::class.java)
        }.getOrNull()
    }

    suspend fun saveConfig(config: CdmsConfig) {
        withContext(Dispatchers.IO) {
            val json = gson.toJson(config)
            storeHelper.edit().putString(configKey, json).apply()
        }
    }

    /**
     * Merges into the stored list instead of replacing it: stored entries keep their order and new
     * ones are appended.
     */
    suspend fun saveRequests(requests: List<RequestData>) {
        withContext(Dispatchers.IO) {
            val fromStorage = loadRequests()
            val list = ArrayList<RequestData>()
            list.addAll(fromStorage)
            // Skip requests whose params hash and section keys are already present
            for (newElem in requests) {
                // Two requests count as equal when the params hash matches and the section key
                // lists are equal. Because the check runs against the growing list, a duplicate
                // inside the incoming list is also added only once.
                val isInList = list.any { e -> e.paramsHash() == newElem.paramsHash() && e.sectionKeys() == newElem.sectionKeys()}
                if (!isInList) {
                    list.add(newElem)
                }
            }
            val json = gson.toJson(list)
            storeHelper.edit().putString(requestsKey, json).apply()
        }
    }

    private suspend fun deleteRequest(paramsHash: String, section: String) {
        withContext(Dispatchers.IO) {
            val newList = loadRequests().filter {
                val sectionKeys = it.sectionKeys()
                // Drops only requests whose section keys are exactly the one given section; a
                // request for sections [s, t] with the same hash stays stored.
                !(paramsHash == it.paramsHash() && sectionKeys.size == 1 && sectionKeys.first() == section)
            }
            val json = gson.toJson(newList)
            storeHelper.edit().putString(requestsKey, json).apply()
        }
    }

    suspend fun deleteRequests(requests: List<RequestData>) {
        withContext(Dispatchers.IO) {
            val newList = loadRequests().filterNot {
                // Removes every stored request that matches any given one on both params hash and
                // the full section key list.
                requests.any { e -> e.paramsHash() == it.paramsHash() && e.sectionKeys() == it.sectionKeys() }
            }
            val json = gson.toJson(newList)
            storeHelper.edit().putString(requestsKey, json).apply()
        }
    }

    suspend fun loadRequests(): List<RequestData> {
        return withContext(Dispatchers.IO) {
            // A missing or unreadable list yields an empty list, so saveRequests and the delete
            // methods start from nothing rather than failing.
            val requestsJson = storeHelper.getString(requestsKey, "")
            runCatching {
                val typeToken = object : TypeToken<List<RequestData>>() {}
                gson.fromJson<List<RequestData>>(
                    requestsJson,
                    typeToken.type
                )
            }.getOrNull().orEmpty()
        }
    }

    suspend fun loadConfig(): CdmsConfig? {
        return withContext(Dispatchers.IO) {
            val json = storeHelper.getString(configKey, "")
            runCatching {
                gson.fromJson(json, CdmsConfig::class.java)
            }.getOrNull()
        }
    }

    suspend fun updateSectionVersion(params: String, section: String, version: String) {
        withContext(Dispatchers.IO) {
            storeHelper.edit()
                .putString(sectionVersionKey(params, section), version)
                .apply()
        }
    }

    suspend fun updateSectionTime(params: String, section: String, time: Long) {
        withContext(Dispatchers.IO) {
            storeHelper.edit()
                .putLong(sectionTimeKey(params, section), time)
                .apply()
        }
    }

    suspend fun getSectionVersion(params: String, section: String): String {
        return withContext(Dispatchers.IO) {
            storeHelper.getString(sectionVersionKey(params, section), "")
        }
    }

    suspend fun getSectionTime(params: String, section: String): Long {
        return withContext(Dispatchers.IO) {
            // Returns 0 when the section time was never stored.
            storeHelper.getLong(sectionTimeKey(params, section), 0L)
        }
    }

    suspend fun updateSectionData(paramsHash: String, section: String, data: String) {
        withContext(Dispatchers.IO) {
            storeHelper.edit()
                .putString(sectionDataKey(paramsHash, section), data)
                .apply()
        }
    }

    /**
     * Clears the data, version and time entries for the section but leaves its meta entry in
     * place.
     */
    suspend fun deleteSectionData(paramsHash: String, section: String) {
        withContext(Dispatchers.IO) {
            storeHelper.edit()
                .remove(sectionDataKey(paramsHash, section))
                .remove(sectionVersionKey(paramsHash, section))
                .remove(sectionTimeKey(paramsHash, section))
                .apply()
            // Also prunes the matching single-section request, so it is no longer kept in the
            // stored request list.
            deleteRequest(paramsHash, section)
        }
    }

    suspend fun getSectionData(paramsHash: String, section: String): String {
        return withContext(Dispatchers.IO) {
            storeHelper.getString(sectionDataKey(paramsHash, section), "")
        }
    }

    suspend fun updateSectionMeta(paramsHash: String, section: String, meta: ConfigSectionMeta) {
        withContext(Dispatchers.IO) {
            storeHelper.edit()
                .putString(sectionMetaKey(paramsHash, section), gson.toJson(meta))
                .apply()
        }
    }

    /**
     * Returns null when no meta is stored or the stored JSON cannot be parsed.
     */
    suspend fun getSectionMeta(paramsHash: String, section: String): ConfigSectionMeta? {
        return withContext(Dispatchers.IO) {
            runCatching {
                gson.fromJson(
                    storeHelper.getString(sectionMetaKey(paramsHash, section), ""),
                    ConfigSectionMeta::class.java
                )
            }.getOrNull()
        }
    }
}
